/*
 * A mutable holder that groups a position with a program id and an image id.
 */
package com.solneria.common;

public class PositionAndProgramId {
	public int position;
	public int programId;
	public int imageId;

	public PositionAndProgramId(int position, int programId, int imageId){
		this.position = position;	
		this.programId = programId;
		this.imageId = imageId;
	}	
}

/*
 * Callbacks a form host implements; buttonClicked receives a row's method-name string.
 */
package com.solneria.move2mform;

public interface FormInterface
{
    public void createForm();

    public void addFormDatas();

    public void buttonClicked(String buttonTouchMethod);
}

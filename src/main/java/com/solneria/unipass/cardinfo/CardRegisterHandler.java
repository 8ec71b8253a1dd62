/*
 * Builds and runs the card-registration form. The form has the card number split into three
 * fields, a CVC field, a scan button and an NFC prompt, plus dialogs for camera permission, where
 * to find the CVC, and a PIN. addFormDatas fills the row maps first. createCardRegisterForm then
 * inflates each row through FormHandler into a given layout and attaches the length filters and
 * text watchers. Every input keeps a leading invisible sign, so an empty field has length 1, and
 * the filters and watchers use lengths and that sign to move focus between fields. setNFCStart and
 * setNFCEnd hide and show the manual rows, and getCardNum, isEmptyCardNum and isWrongCardNum read
 * the entered number back.
 */
package com.solneria.unipass.cardinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.integration.android.IntentIntegrator;
import com.solneria.move2mform.FormHandler;
import com.solneria.move2mform.FormInterface;
import com.solneria.move2mform.FormRowData;
import com.solneria.unipass.CompatMethods;
import com.solneria.unipass.DekaMethods;
import com.solneria.unipass.MainActivity;
import com.solneria.unipass.MyToast;
import com.solneria.unipass.R;
import com.solneria.unipass.barcode.BarcodeCaptureActivity;
import com.solneria.unipass.cardregisteratfirst.CardRegisterAtFirst;

import java.util.LinkedHashMap;

/**
 * Most view fields stay null until createCardRegisterForm runs, and resetValues clears several of
 * them again, so methods that touch the card-number or CVC fields expect the form to have been
 * built.
 */
@SuppressLint("SetTextI18n")
@SuppressWarnings("deprecation")
public class CardRegisterHandler
{

	/**
	 * Zero-width space kept as the first character of every input. Length checks count it, so a
	 * full first segment is 3 characters. Deleting it drops a field to length 0, which the
	 * watchers treat as a backspace past the start: they put it back and move focus to the
	 * previous field.
	 */
	private final String InvisibleSign = "\u200B";

	/**
	 * Row ids serve both as keys in the form maps and as the rowId of each FormRowData.
	 * createCardRegisterForm compares against the scan and send ids to place extra views around
	 * those rows.
	 */
	private static final int CARDADD_SCAN_BUTTON = 57;
	public static final int CARDADD_CVC = 61;
	private static final int CARDADD_WHERE_FIND_BUTTON = 62;
	private static final int CARDADD_BUTTON = 63;
	private static final int CARDADD_BACK_BUTTON = 64;
	private static final int CARDADD_NEXT_BUTTON = 65;
	private static final int CARDADD_SKIP_BUTTON = 66;
	private static final int CARDADD_ASZF_BUTTON = 67;

	/**
	 * The three card-number segments, created by getCardNumLayout, which runs only when the "or"
	 * label is not active.
	 */
	public EditText cardNumEditText1;
	private EditText cardNumEditText2;
	private EditText cardNumEditText3;
	private LinearLayout cardNumLayout;
	private TextView cardNumTitle;
	private TextInputEditText cvcEditText;
	private ImageView nfcHandImageView;
	public TextView largeTextView;

	/**
	 * First and second inflated rows, taken by position in formDataAddCard (the scan button and
	 * the CVC input); setNFCStart hides them.
	 */
	private LinearLayout firstRow;
	private LinearLayout secondRow;
	private LinearLayout orLayout;
	/**
	 * Set while the NFC view is shown and cleared 500 ms after removeNFCLayoutIfNeeds;
	 * addNFCLayoutIfNeeds uses it to avoid disabling the button twice.
	 */
	private LinearLayout nfcLayout;

	/**
	 * LinkedHashMap keeps insertion order, so createCardRegisterForm draws rows in the order
	 * addFormDatas puts them. The NFC map holds only the bottom buttons.
	 */
	public LinkedHashMap<Integer, FormRowData> formDataAddCard = new LinkedHashMap<>(); // <rowId, FormData>
	public LinkedHashMap<Integer, FormRowData> formDataAddCardWithNFC = new LinkedHashMap<>(); // <rowId, FormData>

	private final MainActivity callerActivity;
	private final CardRegisterInterface cardRegisterInterface;
	private final FormInterface formInterface;
	private final FormHandler formHandler;
	private final boolean fromAppStart;
	/**
	 * Static, so it is shared by every instance. When true, an "or" label goes above the scan
	 * button and the three-part card-number entry is not built.
	 */
	public static boolean orLayoutIsActive = false;
	/**
	 * Set by setNFCStart and cleared by setNFCEnd and resetValues. If it is already true when the
	 * form is built, createCardRegisterForm switches to NFC mode at the end.
	 */
	public boolean isNFC = false;
	public boolean createdCardRegisterForm = false;

	public CardRegisterHandler(MainActivity _callerActivity, CardRegisterInterface _cardRegisterInterface,
	                           FormHandler _formHandler, FormInterface _formInterface, boolean _fromAppStart) {
		callerActivity = _callerActivity;
		cardRegisterInterface = _cardRegisterInterface;
		formHandler = _formHandler;
		formInterface = _formInterface;
		fromAppStart = _fromAppStart;
	}

	@SuppressLint("ResourceAsColor")
	public void createCardRegisterForm(LinearLayout linearLayout) {
		createdCardRegisterForm = true;
		LayoutInflater inflater = (LayoutInflater) callerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cardRegisterInterface.initNewView(linearLayout, inflater);
		int i = 0;
		for (FormRowData formRowData: formDataAddCard.values()) {
			// For the scan row the "or" label goes in front of the button when active. The send
			// row gets a spacer above it instead.
			if (formRowData.rowId == CARDADD_SCAN_BUTTON && orLayoutIsActive) {
				orLayout = getTextViewLayout(inflater, callerActivity.getString(R.string.or));
				linearLayout.addView(orLayout);
			} else if (formRowData.rowId == CARDADD_BUTTON) {
				linearLayout.addView(getSpaceLayout(inflater));
			}
			LinearLayout ll = formHandler.getFormElement(formRowData, inflater, formInterface);
			// Stores the inflated row so getButton and getTextInputEditText can find its views
			// later.
			formRowData.setLl(ll);
			linearLayout.addView(ll);

			// Without the "or" label, the card-number entry follows the scan button and takes
			// focus. The keyboard is opened for it only when the activity has no NFC adapter.
			if (formRowData.rowId == CARDADD_SCAN_BUTTON && !orLayoutIsActive) {
				cardNumLayout = getCardNumLayout(inflater);
				cardNumEditText1.requestFocus();
				if (callerActivity.mNFCAdapter == null) {
                	callerActivity.addKeyboardFor(cardNumEditText1);
                }
				linearLayout.addView(cardNumLayout);
				linearLayout.addView(getSpaceLayout(inflater));
			}
			// Rows 0 and 1 are recorded by loop position, not by id, so reordering addFormDatas
			// changes what setNFCStart hides.
			if (i == 0) {
				firstRow = ll;
			}
			if (i == 1) {
				secondRow = ll;
			}
			i++;
		}
		linearLayout.addView(getSpaceLayout(inflater));
		// The CVC field gets the same leading sign and a watcher of the same kind as the
		// card-number segments.
		cvcEditText = getTextInputEditText(formDataAddCard.get(CARDADD_CVC));
		cvcEditText.setText(InvisibleSign);
		cvcEditText.setSelection(cvcEditText.getText().length());
		cvcEditText.addTextChangedListener(cvcTextChangedWatcher);

		// Restyles the scan button with a black camera icon on its left and 12sp text.
		Button button = getButton(formDataAddCard.get(CARDADD_SCAN_BUTTON));
		button.setCompoundDrawablesWithIntrinsicBounds(DekaMethods.setIconColor(Color.BLACK, R.drawable.camera, callerActivity), null, null, null);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		// The CVC row's own form_button gets a question-mark icon on its right.
		Button infoButton = getButton(formDataAddCard.get(CARDADD_CVC));
		infoButton.setCompoundDrawablesWithIntrinsicBounds(null, null, DekaMethods.setIconColor(Color.BLACK, R.drawable.question_mark, callerActivity), null);
		infoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

		// With an NFC adapter, the hand image and message are appended and observeNFC is turned
		// on. setNFCTextAndImage then picks the on or off wording.
		if (callerActivity.mNFCAdapter != null) {
			nfcHandImageView = (ImageView) inflater.inflate(R.layout.imageview_layout, null);
			largeTextView = (TextView) inflater.inflate(R.layout.largetext_layout, null);
			linearLayout.addView(nfcHandImageView);
			linearLayout.addView(largeTextView);
			callerActivity.observeNFC = true;
			setNFCTextAndImage();
		}
		linearLayout.addView(getSpaceLayout(inflater));

		// A setNFCStart made before the rows existed only set isNFC; this applies it now that
		// firstRow and secondRow are known.
		if (isNFC) {
			setNFCStart();
		}

	}

	/**
	 * Does nothing until both NFC views exist, or after setLargeTextAndNFCHand has removed them.
	 * Black text and image when NFC is enabled, grey when it is off.
	 */
	public void setNFCTextAndImage() {
		if (largeTextView != null && nfcHandImageView != null) {
			if (callerActivity.mNFCAdapter.isEnabled()) {
				largeTextView.setText(R.string.nfc_message);
				largeTextView.setTextColor(Color.BLACK);
				nfcHandImageView.setColorFilter(Color.BLACK);
			} else {
				largeTextView.setText(R.string.nfc_message_off);
				largeTextView.setTextColor(Color.GRAY);
				nfcHandImageView.setColorFilter(Color.LTGRAY);
			}
		}
	}

	/**
	 * Detaches the NFC message and hand image from their parents and drops the references. Each
	 * removal has its own try, so a view without a parent does not stop the other from being
	 * removed.
	 */
	public void setLargeTextAndNFCHand() {
		try
		{
			if (largeTextView != null) {
				((ViewGroup)largeTextView.getParent()).removeView(largeTextView);
				largeTextView = null;
			}
		} catch (Exception ignored) {}
		try
		{
			if (nfcHandImageView != null) {
				((ViewGroup)nfcHandImageView.getParent()).removeView(nfcHandImageView);
				nfcHandImageView = null;
			}
		} catch (Exception ignored) {}

	}

	/**
	 * Puts all four inputs back to just the sign with the cursor after it, the state
	 * isEmptyCardNum reports as empty. The watchers fire on each setText but see length 1 with a
	 * leading sign, so they change nothing.
	 */
	public void clearCardViewInputs() {
		cardNumEditText1.setText(InvisibleSign);
		cardNumEditText2.setText(InvisibleSign);
		cardNumEditText3.setText(InvisibleSign);
		cardNumEditText1.setSelection(cardNumEditText1.getText().length());
		cardNumEditText2.setSelection(cardNumEditText2.getText().length());
		cardNumEditText3.setSelection(cardNumEditText3.getText().length());
		TextInputEditText cvcEditText = getTextInputEditText(formDataAddCard.get(CARDADD_CVC));
		cvcEditText.setText(InvisibleSign);
		cvcEditText.setSelection(cvcEditText.getText().length());
	}

	/**
	 * Inflates the segment layout and sets the three segment fields and the shared title. Filters
	 * and watchers are attached here; addListeners attaches the same objects again after
	 * removeListeners has taken them off.
	 */
	public LinearLayout getCardNumLayout(LayoutInflater inflater) {
		@SuppressLint("InflateParams") LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.cardnum_layout, null);

		cardNumTitle = ll.findViewById(R.id.cardnum_title);

		cardNumEditText1 = setEditText(ll, R.id.edittext1);
		cardNumEditText2 = setEditText(ll, R.id.edittext2);
		cardNumEditText3 = setEditText(ll, R.id.edittext3);

		// Limits include the sign: 3 allows two digits in the first segment, 5 allows four in each
		// of the others.
		cardNumEditText1.setFilters(new InputFilter[]{lengthFilter1});
		cardNumEditText2.setFilters(new InputFilter[]{lengthFilter2});
		cardNumEditText3.setFilters(new InputFilter[]{lengthFilter3});

		cardNumEditText1.addTextChangedListener(firstTextChangedWatcher);
		cardNumEditText2.addTextChangedListener(secondTextChangedWatcher);
		cardNumEditText3.addTextChangedListener(thirdTextChangedWatcher);

		return ll;
	}

	/**
	 * Re-attaches exactly what removeListeners strips, the three length filters and all four
	 * watchers.
	 */
	public void addListeners() {
		cardNumEditText1.setFilters(new InputFilter[]{lengthFilter1});
		cardNumEditText2.setFilters(new InputFilter[]{lengthFilter2});
		cardNumEditText3.setFilters(new InputFilter[]{lengthFilter3});

		cardNumEditText1.addTextChangedListener(firstTextChangedWatcher);
		cardNumEditText2.addTextChangedListener(secondTextChangedWatcher);
		cardNumEditText3.addTextChangedListener(thirdTextChangedWatcher);
		cvcEditText.addTextChangedListener(cvcTextChangedWatcher);
	}

	/**
	 * Empty filter arrays lift the length limits. Any exception, such as from a field that was
	 * never created, is printed and the remaining steps are skipped.
	 */
	public void removeListeners() {
		try
		{
			cardNumEditText1.setFilters(new InputFilter[]{});
			cardNumEditText2.setFilters(new InputFilter[]{});
			cardNumEditText3.setFilters(new InputFilter[]{});

			cardNumEditText1.removeTextChangedListener(firstTextChangedWatcher);
			cardNumEditText2.removeTextChangedListener(secondTextChangedWatcher);
			cardNumEditText3.removeTextChangedListener(thirdTextChangedWatcher);
			cvcEditText.removeTextChangedListener(cvcTextChangedWatcher);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Works only on a row that createCardRegisterForm has inflated, since ll is set there.
	 */
	public TextInputEditText getTextInputEditText(FormRowData formRowData) {
		return formRowData.ll.findViewById(R.id.text_input_edit_text);
	}

	/**
	 * Sets the layout width to the field's measured width in pixels, then seeds the sign. The
	 * focus listener recolours the one title shared by all three segments, so it follows the
	 * latest focus change.
	 */
	public EditText setEditText(LinearLayout linearLayout, int id) {
		EditText editText = linearLayout.findViewById(id);

		editText.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int width = editText.getMeasuredWidth();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editText.getLayoutParams();
		layoutParams.width = width;
		editText.setLayoutParams(layoutParams);

		editText.setText(InvisibleSign);
		editText.setSelection(editText.getText().length());
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					cardNumTitle.setTextColor(CompatMethods.getColorCompat(callerActivity, R.color.colorAccent));
				} else {
					cardNumTitle.setTextColor(Color.parseColor("#888888"));
				}
			}
		});
		return editText;
    }

	/**
	 * super.filter returns null when the edit fits and otherwise the part that fits, so a non-null
	 * result means the edit overflowed. If the cursor is at the end and segment 2 holds only its
	 * sign, the typed text goes there with focus. Example: segment 1 is sign+"12" and "3" is
	 * typed; it is cut here and segment 2 becomes sign+"3".
	 */
	public InputFilter.LengthFilter lengthFilter1 = new InputFilter.LengthFilter(3) {
		public CharSequence filter(CharSequence src, int start,
		                                            int end, Spanned dst, int dstart, int dend) {
		    CharSequence charSequence = super.filter(src, start, end, dst, dstart, dend);
		    if (charSequence != null && cardNumEditText2.getText().length() == 1 && cardNumEditText1.getSelectionStart() == cardNumEditText1.getText().length()) {
				cardNumEditText2.requestFocus();
				if (cardNumEditText2.getText().toString().substring(0, 1).equals(InvisibleSign)) {
					cardNumEditText2.setText(InvisibleSign + src);
					cardNumEditText2.setSelection(cardNumEditText2.getText().length());
				}
		    }
		    return charSequence;
		}
	};

    /**
     * Same overflow hand-off from segment 2 to segment 3, with a limit of sign plus four digits.
     */
    public InputFilter.LengthFilter lengthFilter2 = new InputFilter.LengthFilter(5) {
        public CharSequence filter(CharSequence src, int start,
                                                    int end, Spanned dst, int dstart, int dend) {
            CharSequence charSequence = super.filter(src, start, end, dst, dstart, dend);
            if (charSequence != null && cardNumEditText3.getText().length() == 1 && cardNumEditText2.getSelectionStart() == cardNumEditText2.getText().length()) {
                cardNumEditText3.requestFocus();
                if (cardNumEditText3.getText().toString().substring(0, 1).equals(InvisibleSign)) {
                    cardNumEditText3.setText(InvisibleSign + src);
					cardNumEditText3.setSelection(cardNumEditText3.getText().length());
				}
            }
            return charSequence;
        }
    };

    /**
     * Overflow from the last segment goes to the CVC input, which is looked up from its row on
     * each call.
     */
    public InputFilter.LengthFilter lengthFilter3 = new InputFilter.LengthFilter(5) {
        public CharSequence filter(CharSequence src, int start,
                                                    int end, Spanned dst, int dstart, int dend) {
            CharSequence charSequence = super.filter(src, start, end, dst, dstart, dend);
			if (charSequence != null) {
				TextInputEditText cvcTextInputEditText = getTextInputEditText(formDataAddCard.get(CARDADD_CVC));
				if (cvcTextInputEditText.getText().length() == 1 && cardNumEditText3.getSelectionStart() == cardNumEditText3.getText().length()) {
					cvcTextInputEditText.requestFocus();
					if (cvcTextInputEditText.getText().toString().substring(0, 1).equals(InvisibleSign)) {
						cvcTextInputEditText.setText(InvisibleSign + src);
						cvcTextInputEditText.setSelection(cvcTextInputEditText.getText().length());
					}
				}
			}
            return charSequence;
        }
    };

	/**
	 * Length 3 means the segment is full, so focus moves on. Length 0 means the sign was deleted;
	 * it is put back, and there is no earlier segment to go to. If the first character is not the
	 * sign, for example after typing in front of it, every sign is removed and one is put back at
	 * the start. The setText calls run this watcher again, but that pass finds a leading sign and
	 * stops.
	 */
	public TextWatcher firstTextChangedWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			if (cardNumEditText1.getText().toString().length() == 3) {
					cardNumEditText2.requestFocus();
			} else if (cardNumEditText1.getText().toString().length() == 0) {
				cardNumEditText1.setText(InvisibleSign);
				cardNumEditText1.setSelection(cardNumEditText1.getText().length());
			}
			if (!cardNumEditText1.getText().toString().substring(0,1).equals(InvisibleSign)) {
				String noinvSign = cardNumEditText1.getText().toString().substring(0, cardNumEditText1.length()).replace(InvisibleSign, "");
				cardNumEditText1.setText(InvisibleSign + noinvSign);
				cardNumEditText1.setSelection(cardNumEditText1.getText().length());
			}
		}

		public void afterTextChanged(Editable editable) {
		}
	};

	public TextWatcher secondTextChangedWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		// A full segment (5 characters) sends focus to segment 3. Deleting the sign restores it
		// and sends focus back to segment 1.
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			if (cardNumEditText2.getText().toString().length() == 5) {
				cardNumEditText3.requestFocus();
			} else if (cardNumEditText2.getText().toString().length() == 0) {
				cardNumEditText2.setText(InvisibleSign);
				cardNumEditText2.setSelection(cardNumEditText2.getText().length());
				cardNumEditText1.requestFocus();
			}
			if (!cardNumEditText2.getText().toString().substring(0,1).equals(InvisibleSign)) {
				String noinvSign = cardNumEditText2.getText().toString().substring(0, cardNumEditText2.length()).replace(InvisibleSign, "");
				cardNumEditText2.setText(InvisibleSign + noinvSign);
				cardNumEditText2.setSelection(cardNumEditText2.getText().length());
			}
		}

		public void afterTextChanged(Editable editable) {
		}
	};

	public TextWatcher thirdTextChangedWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		// A full last segment moves focus to the CVC input and opens the keyboard for it. Deleting
		// the sign moves focus back to segment 2.
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			if (cardNumEditText3.getText().toString().length() == 5) {
				TextInputEditText cvcTextInputEditText = getTextInputEditText(formDataAddCard.get(CARDADD_CVC));
				cvcTextInputEditText.requestFocus();
				callerActivity.addKeyboardFor(cvcTextInputEditText);
			} else if (cardNumEditText3.getText().toString().length() == 0) {
				cardNumEditText3.setText(InvisibleSign);
				cardNumEditText3.setSelection(cardNumEditText3.getText().length());
				cardNumEditText2.requestFocus();
			}
			if (!cardNumEditText3.getText().toString().substring(0,1).equals(InvisibleSign)) {
				String noinvSign = cardNumEditText3.getText().toString().substring(0, cardNumEditText3.length()).replace(InvisibleSign, "");
				cardNumEditText3.setText(InvisibleSign + noinvSign);
				cardNumEditText3.setSelection(cardNumEditText3.getText().length());
			}
		}

		public void afterTextChanged(Editable editable) {
		}
	};

	/**
	 * Unlike the segment watchers it has no jump when full; it only guards the leading sign.
	 */
	public TextWatcher cvcTextChangedWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// Deleting the CVC's sign sends focus back to the last card-number segment, when
			// there is one.
			if (cvcEditText.getText().toString().length() == 0) {
				cvcEditText.setText(InvisibleSign);
				cvcEditText.setSelection(cvcEditText.getText().length());
				if (cardNumEditText3 != null) {
					cardNumEditText3.requestFocus();
				}
			}
			if (!cvcEditText.getText().toString().substring(0,1).equals(InvisibleSign)) {
				String noinvSign = cvcEditText.getText().toString().substring(0, cvcEditText.length()).replace(InvisibleSign, "");
				cvcEditText.setText(InvisibleSign +  noinvSign);
				cvcEditText.setSelection(cvcEditText.getText().length());
			}
		}

		public void afterTextChanged(Editable editable) {
		}
	};

	/**
	 * Finds the form_button inside an inflated row; the row must already have ll set.
	 */
	public Button getButton(FormRowData formRowData) {
		return formRowData.ll.findViewById(R.id.form_button);
	}

	/**
	 * Switches to NFC mode: hides the scan and CVC rows, the card-number entry and the "or" label,
	 * closes the keyboard and shows the NFC layout. Before the form is built, or while the NFC
	 * layout is already up, only isNFC is set.
	 */
	public void setNFCStart() {
		if (firstRow != null && secondRow != null && nfcLayout == null) {
            firstRow.setVisibility(View.GONE);
            secondRow.setVisibility(View.GONE);
            callerActivity.removeKeyboard();
            // The card-number layout is not built while the "or" label is shown.
            if (cardNumLayout != null) {
            	cardNumLayout.setVisibility(View.GONE);
            }
            if (orLayoutIsActive) {
            	orLayout.setVisibility(View.GONE);
            }
            addNFCLayoutIfNeeds();
        }
        isNFC = true;
    }

    /**
     * Shows the manual rows again but leaves the NFC layout and the disabled button as they are;
     * removeNFCLayoutIfNeeds undoes those.
     */
    public void setNFCEnd() {
		if (firstRow != null && secondRow != null) {
            firstRow.setVisibility(View.VISIBLE);
            secondRow.setVisibility(View.VISIBLE);
            if (cardNumLayout != null) {
            	cardNumLayout.setVisibility(View.VISIBLE);
            }
            if (orLayoutIsActive) {
            	orLayout.setVisibility(View.VISIBLE);
            }
        }
        isNFC = false;
    }

	/**
	 * Disables the send (first run: next) button while the NFC view is visible.
	 * removeNFCLayoutIfNeeds enables it again.
	 */
	public void addNFCLayoutIfNeeds() {
		if (nfcLayout == null) {
			FormRowData formRowData = formDataAddCard.get(fromAppStart ? CARDADD_NEXT_BUTTON : CARDADD_BUTTON);
			getButton(formRowData).setEnabled(false);
			// The NFC view belongs to the page's view flipper, outside the form layout, so it is
			// found and shown rather than inflated.
			nfcLayout = cardRegisterInterface.getViewFlipper().findViewById(R.id.nfcview);
			nfcLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the NFC view and re-enables the button 500 ms later, through a Handler on the calling
	 * thread's looper. The inner null check makes the work run once even if this is called again
	 * within the delay.
	 */
	public void removeNFCLayoutIfNeeds() {
		if (nfcLayout != null) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (nfcLayout != null) {
						nfcLayout.setVisibility(View.INVISIBLE);
						nfcLayout = null;
						FormRowData formRowData = formDataAddCard.get(fromAppStart ? CARDADD_NEXT_BUTTON : CARDADD_BUTTON);
						getButton(formRowData).setEnabled(true);
					}

				}
			}, 500);
		}
	}

    /**
     * Drops the row references so setNFCStart treats the form as not built until
     * createCardRegisterForm runs again. The NFC layout is removed later, so nfcLayout can still
     * be set for a moment after this returns.
     */
    public void resetValues() {
		firstRow = null;
		secondRow = null;
		cardNumLayout = null;
		if (orLayoutIsActive) {
			orLayout = null;
		}
		removeNFCLayoutIfNeeds();
		isNFC = false;
	}

	/**
	 * Fills the segments only from exactly 10 characters: "0123456789" becomes sign+"01",
	 * sign+"2345" and sign+"6789"; any other length is ignored. Each setText passes the filters
	 * and the watchers, so the full segments pass focus along, ending on the CVC field with the
	 * keyboard open. It runs on the UI thread because it changes views.
	 */
	public void setReadedQr(String readedQr) {
		callerActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (readedQr.length() == 10) {
					cardNumEditText1.setText(InvisibleSign + readedQr.substring(0, 2));
					cardNumEditText2.setText(InvisibleSign + readedQr.substring(2, 6));
					cardNumEditText3.setText(InvisibleSign + readedQr.substring(6, 10));
					cardNumEditText1.setSelection(cardNumEditText1.getText().length());
					cardNumEditText2.setSelection(cardNumEditText2.getText().length());
					cardNumEditText3.setSelection(cardNumEditText3.getText().length());
				}
			}
		});
	}

	/**
	 * Returns the digits without signs only when all segments are full (3, 5 and 5 characters),
	 * otherwise an empty string. Example: sign+"01", sign+"2345", sign+"6789" gives "0123456789".
	 * substring(1) relies on the watchers keeping the sign first.
	 */
	public String getCardNum() {
		String num1 = cardNumEditText1.getText().toString();
		String num2 = cardNumEditText2.getText().toString();
		String num3 = cardNumEditText3.getText().toString();
		if (num1.length() == 3 && num2.length() == 5 && num3.length() == 5) {
			return num1.substring(1) + num2.substring(1) + num3.substring(1);
		}
		return "";
	}

	/**
	 * True when every segment holds one character, normally just the sign.
	 */
	public boolean isEmptyCardNum() {
		String num1 = cardNumEditText1.getText().toString();
		String num2 = cardNumEditText2.getText().toString();
		String num3 = cardNumEditText3.getText().toString();
		return (num1.length() == 1 && num2.length() == 1 && num3.length() == 1);
	}

	/**
	 * True unless all three segments are full, so an empty entry counts as both empty and wrong.
	 */
	public boolean isWrongCardNum() {
		String num1 = cardNumEditText1.getText().toString();
		String num2 = cardNumEditText2.getText().toString();
		String num3 = cardNumEditText3.getText().toString();
		return (num1.length() != 3 || num2.length() != 5 || num3.length() != 5);
	}

	/**
	 * Fills the maps in drawing order: the scan button, then the CVC input with the where-find
	 * button attached through other, then either send and back or, when fromAppStart, next, skip
	 * and ASZF. Both maps share the same FormRowData objects. A second call replaces the values
	 * under the same keys without changing their order.
	 */
	public void addFormDatas() {
		FormRowData scanButton = new FormRowData(CARDADD_SCAN_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_cardnum_scan2), "cardaddScanPressed");
		formDataAddCard.put(CARDADD_SCAN_BUTTON, scanButton);

        FormRowData cvcInput = new FormRowData(CARDADD_CVC, FormRowData.Type.EDITTEXT_NUMBER, callerActivity.getString(R.string.form_cvc), R.drawable.ui_1_panel_cvc, true);

        FormRowData whereFindButton = new FormRowData(CARDADD_WHERE_FIND_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.cvc_where_find), "cvcWhereFindPressed");
        cvcInput.other = whereFindButton;

		formDataAddCard.put(CARDADD_CVC, cvcInput);

		if (!fromAppStart) {

			FormRowData button = new FormRowData(CARDADD_BUTTON, FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.form_card_send), "cardaddPressed");

			FormRowData backButton = new FormRowData(CARDADD_BACK_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_back), "backPressedFromCardAdd");

			formDataAddCard.put(CARDADD_BUTTON, button);
			formDataAddCard.put(CARDADD_BACK_BUTTON, backButton);

			formDataAddCardWithNFC.put(CARDADD_BUTTON, button);
			formDataAddCardWithNFC.put(CARDADD_BACK_BUTTON, backButton);


		} else {
			FormRowData nextButton = new FormRowData(CARDADD_NEXT_BUTTON, FormRowData.Type.BUTTON_COLORED, callerActivity.getString(R.string.form_card_next), "nextPressed");


			formDataAddCard.put(CARDADD_NEXT_BUTTON, nextButton);
			formDataAddCardWithNFC.put(CARDADD_NEXT_BUTTON, nextButton);

			FormRowData skipButton = new FormRowData(CARDADD_SKIP_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.form_skip), "skipPressed");

			formDataAddCard.put(CARDADD_SKIP_BUTTON, skipButton);
			formDataAddCardWithNFC.put(CARDADD_SKIP_BUTTON, skipButton);

			FormRowData aszfButton = new FormRowData(CARDADD_ASZF_BUTTON, FormRowData.Type.BUTTON_SIMPLE, callerActivity.getString(R.string.aszf), "aszfPressed");

			formDataAddCard.put(CARDADD_ASZF_BUTTON, aszfButton);
			formDataAddCardWithNFC.put(CARDADD_ASZF_BUTTON, aszfButton);
		}
	}

	public LinearLayout getSpaceLayout(LayoutInflater inflater) {
		return (LinearLayout) inflater.inflate(R.layout.form_space, null);
	}

	/**
	 * Inflates a form text row and sets its text; createCardRegisterForm uses it for the "or"
	 * label.
	 */
	public LinearLayout getTextViewLayout(LayoutInflater inflater, String text) {
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.form_textview, null);
		TextView textView = linearLayout.findViewById(R.id.form_textview);
		textView.setText(text);
		return linearLayout;
	}

	/**
	 * On API 23 and up, a missing camera permission is requested with request code 100 and no scan
	 * starts here. The answer comes back through the activity's permission callback.
	 */
	public void takeAPicture() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (callerActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

				callerActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

				callerActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
			} else {
				startTakeAPicture();
			}
		} else {
			// Permission is automatically granted on sdk<23 upon installation
			startTakeAPicture();
		}
	}

	/**
	 * Uses BarcodeCaptureActivity when Play services report success, otherwise falls back to the
	 * ZXing integrator.
	 */
	public void startTakeAPicture() {
		if (isGooglePlayServicesAvailable(callerActivity)) {
            goScan2();
        } else {
            goScan();
        }
	}

	public boolean isGooglePlayServicesAvailable(MainActivity mainActivity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(mainActivity);
        // Only SUCCESS counts as available; any other status, such as an outdated install, selects
        // the fallback scanner.
        return status == ConnectionResult.SUCCESS;
    }

	/**
	 * The positive button runs takeAPicture again, which asks for the permission once more.
	 */
	public void takeAPictureDenied() {
		AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);
		builder.setMessage(R.string.riporter_camera_denied);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.riporter_browse_denied_again, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				takeAPicture();
			}
		});

		builder.setNegativeButton(R.string.riporter_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Instead of asking again, the positive button opens this app's page in system settings,
	 * started with request code 101.
	 */
	public void takeAPictureDeniedNever() {
		AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);
		builder.setMessage(R.string.riporter_camera_denied_never);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.riporter_browse_denied_never_again, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", callerActivity.getPackageName(), null);
				intent.setData(uri);
				callerActivity.startActivityForResult(intent, 101);

			}
		});

		builder.setNegativeButton(R.string.riporter_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Starts the capture screen for result with request code 104, with autofocus on and flash off.
	 */
	public void goScan2() {
        Intent intent = new Intent(callerActivity, BarcodeCaptureActivity.class);

        intent.putExtra(BarcodeCaptureActivity.AutoFocus,true);
        intent.putExtra(BarcodeCaptureActivity.UseFlash,false);

        callerActivity.startActivityForResult(intent, 104);
    }

	/**
	 * ZXing scan limited to one-dimensional formats on camera 0, with no beep and the barcode
	 * image kept. Its result returns to callerActivity's onActivityResult under the integrator's
	 * own request code.
	 */
	public void goScan() {
        IntentIntegrator integrator = new IntentIntegrator(callerActivity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    /**
     * Shows the where-to-find layout as a plain information dialog; OK just closes it.
     */
    public void addWhereFindAlert() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(callerActivity);

		LayoutInflater inflater = LayoutInflater.from(callerActivity);
		@SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.where_find_layout, null);
		dialogBuilder.setView(dialogView);

		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		AlertDialog alert = dialogBuilder.create();
		alert.show();
	}

	/**
	 * Same layout with the CVC input shown. The builder gets null listeners and the real ones are
	 * set after show(), because the default button handling dismisses on every click; this way a
	 * CVC error leaves the dialog open.
	 */
	public void addWhereFindAlertWithInput(final String paramsForActivate, final String cardNo) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(callerActivity);

		LayoutInflater inflater = LayoutInflater.from(callerActivity);
		@SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.where_find_layout, null);
		dialogBuilder.setView(dialogView);

		dialogBuilder.setPositiveButton(callerActivity.getString(R.string.activate), null);
		dialogBuilder.setNegativeButton(callerActivity.getString(R.string.cancel), null);

// Display the dialog
		final AlertDialog alertDialog = dialogBuilder.show();

		final EditText cvcEditText = (EditText) dialogView.findViewById(R.id.edittext);
		cvcEditText.requestFocus();
		callerActivity.addKeyboardFor(cvcEditText);

// Get the buttons
		Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only a CardInfoPage caller acts. A 3-character CVC is appended as "&cvc=" to
				// paramsForActivate and passed to activateCard along with the dialog; an empty or
				// wrong-length CVC shows an error toast instead.
				if (cardRegisterInterface instanceof CardInfoPage) {
					String cvc = cvcEditText.getText().toString();
					if (cvc.length() == 0) {
						MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardactivate_empty_cvc), MyToast.Type.ERROR);
					} else if (cvc.length() != 3) {
						MyToast.makeText(callerActivity, callerActivity.getString(R.string.cardactivate_error3), MyToast.Type.ERROR);
					} else {
						String extraParams = "&cvc=" + cvc;
						callerActivity.activateCard(paramsForActivate + extraParams, alertDialog, cardNo);
					}
				}
			}
		});

		Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}

			}
		});

		// The input part of the shared layout is made visible only in this dialog;
		// addWhereFindAlert leaves it as inflated.
		LinearLayout cvcInputLayout = (LinearLayout) dialogView.findViewById(R.id.cvc_input_layout);
		cvcInputLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Asks for a PIN and sends it on with the card data. The buttons are wired after show() as
     * above, so an empty PIN shows a toast and keeps the dialog open. Cancelling by back press or
     * outside touch turns observeNFC back on through the cancel listener.
     */
    public void addPinAlertWithInput(final String cardNumForCheck, final String cvcForCheck, final String uidForCheck) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(callerActivity);

        LayoutInflater inflater = LayoutInflater.from(callerActivity);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.pin_layout, null);
        dialogBuilder.setView(dialogView);

        if (fromAppStart) {
            dialogBuilder.setPositiveButton(callerActivity.getString(R.string.pin_button), null);
        } else {
            dialogBuilder.setPositiveButton(callerActivity.getString(R.string.pin_button2), null);
        }
        dialogBuilder.setNegativeButton(callerActivity.getString(R.string.cancel), null);

// Display the dialog
        final AlertDialog alertDialog = dialogBuilder.show();
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                callerActivity.observeNFC = true;
            }
        });

        final EditText newPinEditText = (EditText) dialogView.findViewById(R.id.edittext);
        newPinEditText.requestFocus();
        callerActivity.addKeyboardFor(newPinEditText);

// Get the buttons
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pinText = newPinEditText.getText().toString();
                if (pinText.equals("")) {
                    MyToast.makeText(callerActivity, callerActivity.getString(R.string.empty_pin), MyToast.Type.ERROR);
                } else {
                    // && binds tighter than ||, so this goes ahead when both card number and CVC
                    // are given or when a uid is. With neither, the dialog is just dismissed.
                    if (cardNumForCheck != null && cvcForCheck != null || uidForCheck != null) {
                        // The first-run page goes through cardCheck with "&pin=" plus the PIN. The
                        // card-info page builds one string from the card number and CVC as given,
                        // or the uid, then "&sid=" if a session id exists, then "&pin=".
                        if (cardRegisterInterface instanceof CardRegisterAtFirst) {
                            String pinParam = "&pin=" + pinText;
                            callerActivity.cardCheck(cardNumForCheck, cvcForCheck, uidForCheck, pinParam, callerActivity.sid);
                        } else if (cardRegisterInterface instanceof CardInfoPage) {
                            CardInfoPage cardInfoPage = (CardInfoPage) cardRegisterInterface;
                            String params = "";
                            if (cardNumForCheck != null && cvcForCheck != null) {
                                params += cardNumForCheck + cvcForCheck;
                            } else if (uidForCheck != null) params += uidForCheck;
                            if (callerActivity.sid != null) params += "&sid=" + callerActivity.sid;
                            params += "&pin=" + pinText;
                            cardInfoPage.sendCardRegister(params);
                        }
                    }

                    // A successful submit dismisses without cancelling, so the cancel listener
                    // does not run and observeNFC is left as it is.
                    alertDialog.dismiss();
                }
            }
        });

        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // dismiss() does not trigger the cancel listener, so observeNFC is set again here.
                callerActivity.observeNFC = true;

            }
        });

        // Reveals the PIN input part of the layout, which starts out as inflated from pin_layout.
        LinearLayout pinInputLayout = (LinearLayout) dialogView.findViewById(R.id.pin_input_layout);
        pinInputLayout.setVisibility(View.VISIBLE);
	}
}

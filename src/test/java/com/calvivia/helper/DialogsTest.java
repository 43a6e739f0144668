/*
 * Tests each dialog call that C++ makes: the dialog shows at once, and the user's choice goes back
 * as a callback carrying the request id. The message box's last argument picks its buttons. Empty
 * button titles fall back to OK with no Cancel button. Back counts as a cancel for the message
 * box, alert, text input and cancelable sheet, and is ignored for a sheet that is not cancelable.
 */
package com.calvivia.helper;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import org.junit.Test;

import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialogsTest extends AppTestBase
{
    @Test
    public void messageBoxReportsOkCancelAndBack() throws Exception {
        start();
        // Button mode 2 shows both OK and Cancel.
        NativeUtils.displayMessageBox(1, "Title", "Text", 2);
        assertEquals("Cancel", dialog().getButton(CANCEL).getText());
        click(OK);
        NativeUtils.displayMessageBox(2, "Title", "Text", 2);
        click(CANCEL);
        NativeUtils.displayMessageBox(3, "", "", 2);
        // Back is reported as false, just like Cancel.
        back();
        assertEquals("[messageBoxCallback[1, true], messageBoxCallback[2, false], messageBoxCallback[3, false]]", calls());
        NativeUtils.displayMessageBox(4, "Title", "Text", 1);
        // Mode 1 leaves only OK; the Cancel button is hidden rather than disabled.
        assertEquals(View.GONE, dialog().getButton(CANCEL).getVisibility());
    }

    @Test
    public void alertDialogUsesItsTitlesAndReportsOkCancelAndBack() throws Exception {
        start();
        NativeUtils.displayAlertDialog(1, "Title", "Text", "Yes", "No");
        assertEquals("No", dialog().getButton(CANCEL).getText());
        click(OK);
        NativeUtils.displayAlertDialog(2, "Title", "Text", "Yes", "No");
        click(CANCEL);
        NativeUtils.displayAlertDialog(3, "Title", "Text", "", "");
        // Empty titles give the default OK and hide the negative button.
        assertEquals("OK", dialog().getButton(OK).getText());
        assertEquals(View.GONE, dialog().getButton(CANCEL).getVisibility());
        back();
        assertEquals("[alertDialogCallback[1, true], alertDialogCallback[2, false], alertDialogCallback[3, false]]", calls());
    }

    @Test
    public void textInputIsPrefilledAndReportsTheTypedTextOrNull() throws Exception {
        start();
        NativeUtils.displayTextInput(1, "Title", "Text", "hint", "given", "", "");
        // The dialog's custom view is the EditText itself.
        EditText input = (EditText) shadowOf(dialog()).getView();
        assertEquals("hint", input.getHint());
        assertEquals("given", input.getText().toString());
        input.setText("typed");
        click(OK);
        NativeUtils.displayTextInput(2, "", "", "", "", "Go", "Stop");
        assertEquals("Stop", dialog().getButton(CANCEL).getText());
        click(CANCEL);
        NativeUtils.displayTextInput(3, "", "", "", "", "", "");
        back();
        // Cancel and back both send null rather than the text in the field.
        assertEquals("[textInputCallback[1, true, typed], textInputCallback[2, false, null], textInputCallback[3, false, null]]", calls());
    }

    @Test
    public void alertSheetReportsTheTappedItemOrMinusOneOnBack() throws Exception {
        start();
        NativeUtils.displayAlertSheet(1, "Pick", new String[] {"a", "b", "c"}, true);
        // Index 2 is the third item, c; the callback carries the index, not the text.
        shadowOf(dialog()).clickOnItem(2);
        idle();
        NativeUtils.displayAlertSheet(2, "Pick", new String[] {"a"}, true);
        // Back on a cancelable sheet sends -1.
        back();
        NativeUtils.displayAlertSheet(3, "Pick", new String[] {"a"}, false);
        back();
        // A sheet that is not cancelable stays open on back and sends nothing, so only two
        // callbacks appear.
        assertTrue(dialog().isShowing());
        assertEquals("[alertSheetCallback[1, 2], alertSheetCallback[2, -1]]", calls());
    }

    @Test
    public void datePickerReportsTheDateOrZerosAndAppliesItsLimits() throws Exception {
        start();
        Date min = new GregorianCalendar(2020, 0, 1).getTime();
        Date max = new GregorianCalendar(2030, 11, 31).getTime();
        // GregorianCalendar months are zero-based, so 4 is May, and the callback reports that same
        // 4.
        NativeUtils.displayDatePicker(1, new GregorianCalendar(2024, 4, 17).getTime(), min, max);
        DatePicker datePicker = ((DatePickerDialog) dialog()).getDatePicker();
        assertEquals(min.getTime(), datePicker.getMinDate());
        assertEquals(max.getTime(), datePicker.getMaxDate());
        click(OK);
        // Null date and limits are accepted; cancelling reports 0 for year, month and day.
        NativeUtils.displayDatePicker(2, null, null, null);
        click(CANCEL);
        // Cancel also dismisses the picker.
        assertFalse(dialog().isShowing());
        assertEquals("[datePickerCallback[1, true, 2024, 4, 17], datePickerCallback[2, false, 0, 0, 0]]", calls());
    }
}

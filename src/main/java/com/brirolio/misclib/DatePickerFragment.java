package com.brirolio.misclib;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Picks a date in a dialog and writes it as dd/MM/yyyy into the TextView given through setET,
 * which must be called before the dialog is shown.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private TextView et;
    public void setET(TextView et){
        this.et=et;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        String date;
        // Reads the picker rather than the callback arguments; the month is zero-based, so +1
        // gives 1..12, e.g. 5 March 2024 prints "05/03/2024".
        date=String.format("%02d/%02d/%d",view.getDayOfMonth(),view.getMonth()+1,view.getYear());
        // A dialog recreated with its activity has lost the field it was shown for.
        if (et!=null) et.setText(date);
    }
}

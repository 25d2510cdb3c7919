/*
 * Edits the name and type of one TypeField and hands it back to the calling activity as a result.
 * onCreate reads the field, its list position and a type-lock flag from intent extras, then fills
 * the name box and the type spinner. When the menu action is chosen, the name is checked, the name
 * and selected type index are written into the same field object, and that object is returned
 * under "NEW_FIELD_DATA" with RESULT_OK. Back and home set RESULT_CANCELED, and the activity also
 * finishes whenever it is paused.
 */
package com.jalrator.barolo.types.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomSpinner;

import java.util.Arrays;

public class NewTypeFieldActivity extends RootCompatActivity {

    private static final String TAG = "NewTypeFieldActivity";

    /**
     * True only when a TypeField extra arrived; it picks the title and decides whether the list
     * position is sent back.
     */
    private boolean isEditing = false;
    /**
     * When true in edit mode, the type spinner is disabled so only the name can change.
     */
    private boolean hideType = false;
    private TypeField editedField;
    /**
     * Defaults to -1 when the extra is absent and is echoed back unchanged on save.
     */
    private int editedPosition;
    private String[] fieldTypes;

    @BindView(R.id.new_field_name)
    TextInputEditText mName;
    @BindView(R.id.new_field_type)
    CustomSpinner mType;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_type_field);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        if(getIntent() != null) {
            editedField = (TypeField) getIntent().getSerializableExtra("TYPE_FIELD_ITEM");
            editedPosition = getIntent().getIntExtra("EDITED_FIELD_DATA_POS",-1);
            hideType = getIntent().getBooleanExtra("TYPE_FIELD_HIDE_TYPE",false);
            // Editing is assumed until the extra proves missing; a missing field is swapped for a
            // fresh TypeField, so whenever an intent is present editedField is non-null below.
            isEditing = true;

            if (editedField == null) {
                isEditing = false;
                editedField = new TypeField();
            }
        }

        int titleId = isEditing ? R.string.title_activity_edit_record_field : R.string.title_activity_new_record_field;
        getSupportActionBar().setTitle(titleId);

        String[] allFieldTypes = getResources().getStringArray(R.array.new_field_types);
        // For example, an array of 8 labels keeps indices 0 to 4, and the field's type is stored
        // as an index into this trimmed array.
        fieldTypes = Arrays.copyOf(allFieldTypes,allFieldTypes.length - 3); // Leave out the last three types

        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, fieldTypes);

        mType.setAdapter(dataAdapter);

        // The lock only applies to edits; a new field always has a selectable type.
        if (isEditing) {
            mType.setEnabled(!hideType);
            mType.setClickable(!hideType);
        }

        // Use data
        if (editedField.name != null) {
            // A non-null name marks existing data, whose stored type index picks the spinner
            // label; a new field starts on the first type.
            mName.setText(editedField.name);
            mType.setText(fieldTypes[editedField.type]);
        } else {
            mType.setText(fieldTypes[0]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_field_record_menu, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen for any reason ends it; no result is set here, so the caller gets
        // whatever result was last set.
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_new_field) {

            String name = mName.getText().toString();
            // An empty name shows an error and keeps the screen open; returning true consumes the
            // click. Whitespace-only names pass this check.
            if (name.length() == 0) {
                mName.setError(getString(R.string.err_required));
                return true;
            }

            int type = mType.getSelectedItemPosition();

            editedField.name = name;
            editedField.type = type;

            Intent data = new Intent();
            data.putExtra("NEW_FIELD_DATA",editedField);
            // The position is only sent for edits, so the caller can tell a replacement from a new
            // field by whether it is present.
            if (isEditing)
                data.putExtra("EDITED_FIELD_DATA_POS", editedPosition);

            setResult(RESULT_OK, data);
            Util.hideKeyboard(this,mName);
            finish();

            return true;
        }

        // Home marks the result cancelled but still passes the item on to the superclass.
        if (id == android.R.id.home)
            setResult(RESULT_CANCELED);

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        // The keyboard is hidden before the superclass finishes the screen.
        Util.hideKeyboard(this,mName);
        super.onBackPressed();
    }

}

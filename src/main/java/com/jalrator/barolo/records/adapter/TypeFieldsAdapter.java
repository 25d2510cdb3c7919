/*
 * Shows a list of TypeField definitions as RecyclerView rows of text inputs and reads the typed
 * values back, either as a field-to-text map or as JSON strings. Each bind resets the recycled row
 * and then sets its input type, filters, watchers and pickers from the field type. Stored values
 * are added through addField into parentFields, keyed by fieldId, and onBindViewHolder writes them
 * into the row through bindFieldValue. Date rows keep a parsed Date in dateValues and a
 * "!"-prefixed raw value in dateMarkers; both are keyed by adapter position and shifted when a row
 * is removed. Password rows share generator settings saved in the "PASSWORD_PREFS" preferences and
 * cached in adapter fields, and a change in one row is broadcast so refreshPasswordFields can copy
 * the settings into the others. In form type 17, field 1 drives icon fetching and field 5000 opens
 * an installed-app picker.
 */
package com.jalrator.barolo.records.adapter;

import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.jalrator.barolo.R;
import com.jalrator.barolo.records.RecordActivity;
import com.jalrator.barolo.records.activity.EditRecordActivity;
import com.jalrator.barolo.records.activity.NewRecordFieldActivity;
import com.jalrator.barolo.records.model.field.ParentField;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.apps.AppModel;
import com.jalrator.barolo.util.apps.AppsFetch;
import com.jalrator.barolo.util.helper.IMySeekbarCompatChange;
import com.jalrator.barolo.util.helper.IMySwitchCompatChangeV2;
import com.jalrator.barolo.util.helper.IMyViewHolderClicksV2;
import com.jalrator.barolo.util.helper.SaveFavIconTask;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.TypeFieldTextWatcher;
import com.jalrator.barolo.util.helper.widget.MonthYearPickerDialog;
import com.jalrator.barolo.util.validator.URLValidator;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom mode uses the custom row layout, which has an edit/delete menu and a live
 * ParentFieldWatcher. Non-custom mode loads the installed apps and wires the app picker buttons.
 */
public class TypeFieldsAdapter extends RecyclerView.Adapter<TypeFieldsAdapter.TypeFieldHolder> {
    /**
     * Also chooses the "ic" or "inc" tag that sendSyncBroadcast sends and that
     * refreshPasswordFields compares against.
     */
    public boolean customMode;
    /**
     * Looked up in the hosting Activity's layout; removeField hides it when the last field is
     * removed.
     */
    public final LinearLayout fieldsContainer;
    /**
     * 16dp in pixels. Password rows add four times this to the input's right padding to make room
     * for the action buttons, and the custom-mode padding checks in onBindViewHolder undo that on
     * the next bind.
     */
    public int spacingPx;
    /**
     * Row order equals list order, and the integer keys of dateValues and dateMarkers are indexes
     * into this list.
     */
    public ArrayList<TypeField> fields;
    public RecyclerView recyclerView;
    /**
     * Existing values keyed by TypeField.fieldId rather than position, so two fields with the same
     * fieldId read and write the same ParentField.
     */
    public HashMap<Integer, ParentField> parentFields;
    /**
     * Cast to Activity, AppCompatActivity, RecordActivity or EditRecordActivity depending on the
     * path, so it must be an Activity of the matching kind for those paths.
     */
    public Context context;
    public LayoutInflater inflater;
    /**
     * Value of field 5001, captured by addField in form type 17. The collect methods store it when
     * that field has no child view.
     */
    public String pendingUrl = null;
    /**
     * Applied on bind to field 1 if it contains a period, otherwise to field 5000; a stored value
     * bound later in the same pass overwrites it.
     */
    public String prefillText = null;
    // Form type 17 enables the URL/app specific handling of fields 1, 5000 and 5001
    public int formType;
    /**
     * Set by replaceField. While it is -1, no bind requests focus or opens the keyboard.
     */
    public int focusPosition = -1;

    /**
     * Two formats are in play: dateFormat is the locale's short form shown in the input, and
     * dateInputFormat is the MM/dd/yyyy form used to parse stored values and to produce collected
     * values.
     */
    public final Locale locale = AppSettingModel.getLocale();
    public final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    public SimpleDateFormat dateInputFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Picked or parsed dates by row position. The collect methods prefer this over the input text,
     * because the text is in the locale format that dateInputFormat may not parse.
     */
    public Map<Integer, Date> dateValues = new HashMap<>();
    /**
     * Raw stored Date values that began with "!", by row position. resolveDateMarker uses them so
     * an unchanged date is collected with its prefix intact.
     */
    public SparseArray<String> dateMarkers;

    /**
     * The Activity's icon view, which fetchIconForUrl loads into.
     */
    public AppCompatImageView currentIcon;

    /**
     * Holds the generator settings under PasswordLength, PasswordLowercase, PasswordUppercase,
     * PasswordNumbers and PasswordSpecial.
     */
    public SharedPreferences prefs;

    /**
     * Cached generator settings, refilled from prefs by loadPasswordPrefs and
     * refreshPasswordFields. They default to length 18 with every character class on.
     */
    public int passwordLength;
    public boolean lowercaseEnabled;
    public boolean uppercaseEnabled;
    public boolean specialEnabled;
    public boolean numbersEnabled;

    /**
     * Scores a password from 0 (weakest) to 4 (strongest) for updatePasswordStrength.
     */
    public final Zxcvbn strengthChecker = new Zxcvbn();

    /**
     * Stays null in custom mode, since only the non-custom constructor path fills it;
     * showAppPicker returns early on null.
     */
    public List<AppModel> allApps;
    /**
     * The list that backs the picker's AppAdapter; filtering clears and refills this same list.
     */
    public List<AppModel> shownApps;

    /**
     * Requires an Activity whose content view already holds additional_fields_container and
     * current_icon, because both are looked up here.
     */
    public TypeFieldsAdapter(Context context, boolean customMode, RecyclerView recyclerView, int formType) {
        this.fields = new ArrayList<>();
        this.context = context;
        this.prefs = context.getSharedPreferences("PASSWORD_PREFS", Context.MODE_PRIVATE);
        this.inflater = LayoutInflater.from(context);
        this.customMode = customMode;
        this.recyclerView = recyclerView;
        this.formType = formType;
        this.parentFields = new HashMap<>();
        this.fieldsContainer = ((Activity) context).findViewById(R.id.additional_fields_container);
        this.currentIcon = ((Activity) context).findViewById(R.id.current_icon);
        // Passing null fills the cached password settings before any row binds, without touching a
        // holder.
        loadPasswordPrefs(null);
        dateMarkers = new SparseArray<>();

        if (!customMode) {
            // Retrieve all the installed apps for later use
            this.allApps = AppsFetch.getInstance(context).getApps();
            this.shownApps = new ArrayList<>();
        }

        this.spacingPx = SizeHelper.dpToPx(16, context);
    }

    /**
     * Returns the adapter's own list, not a copy; changing it directly skips the notify calls that
     * addField and removeField make.
     */
    public ArrayList<TypeField> getFields() {
        return fields;
    }

    /**
     * Walks fields in order with one counter i that serves as the child index and as the
     * dateValues and dateMarkers key. Fields are taken from the text of each row's input_text
     * view. The LinkedHashMap keeps field order for the caller.
     */
    public LinkedHashMap<TypeField, String> collectValues() {
        LinkedHashMap<TypeField, String> newFields = new LinkedHashMap<>();

        int i = 0;

        for (TypeField field : fields) {
            View cl = recyclerView.getChildAt(i);

            // Fields without a view: only the URL field (5001) of form type 17 is stored,
            // using the pending URL
            if (cl == null) {
                // Only field 5001 in form type 17 gets a value without a view, and only when
                // addField captured one. Other fields with no child view are left out, and i does
                // not advance for them.
                if (field.fieldId == 5001 && formType == 17) {
                    if (pendingUrl != null) {
                        newFields.put(field, pendingUrl);
                    }
                }

                continue;
            }

            Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(field.type);
            AppCompatEditText textView = cl.findViewById(R.id.input_text);

            // A row whose view has no input_text is left out of the map but still advances i.
            if (textView != null) {
                String fieldValue;

                // A Date row with a stored Date is collected in storage form. For example, a
                // picked 5 March 2021 gives "03/05/2021", whatever the locale text on screen.
                if (fieldType == Constants.FIELD_TYPE.Date && dateValues.containsKey(i)) {
                    fieldValue = dateInputFormat.format(dateValues.get(i));
                } else {
                    fieldValue = textView.getText().toString();
                }

                // If the row has the marker "!03/05/2021" and the value is still "03/05/2021", the
                // marker comes back and replaces the value, so the prefix survives an unchanged
                // save. A newly picked date no longer matches and is collected plain.
                String replace = resolveDateMarker(i, fieldValue);

                if (replace != null) {
                    if (fieldType == Constants.FIELD_TYPE.Date || fieldType == Constants.FIELD_TYPE.YearMonth) {
                        fieldValue = replace;
                    }
                }

                newFields.put(field, fieldValue);
            }

            i++;
        }

        return newFields;
    }

    /**
     * Gathers values the same way as collectValues, then turns each entry into one JSON string.
     * Each field's toString() is parsed as a JSON object and a "VALUE" key is added. Output
     * follows field order.
     */
    public ArrayList<String> collectJsonValues() {
        LinkedHashMap<TypeField, Object> fieldMap = new LinkedHashMap<>();

        int i = 0;

        for (TypeField field : fields) {
            View cl = recyclerView.getChildAt(i);

            // Fields without a view: only the URL field (5001) of form type 17 is stored,
            // using the pending URL
            if (cl == null) {
                if (field.fieldId == 5001 && formType == 17) {
                    if (pendingUrl != null) {
                        fieldMap.put(field, pendingUrl);
                    }
                }

                continue;
            }

            Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(field.type);
            AppCompatEditText textView = cl.findViewById(R.id.input_text);

            if (textView != null) {
                String fieldValue = (fieldType == Constants.FIELD_TYPE.Date && dateValues.containsKey(i)) ? dateInputFormat.format(dateValues.get(i)) : textView.getText().toString();
                String replace = resolveDateMarker(i, fieldValue);

                if (replace != null) {
                    if (fieldType == Constants.FIELD_TYPE.Date || fieldType == Constants.FIELD_TYPE.YearMonth) {
                        fieldValue = replace;
                    }
                }

                fieldMap.put(field, fieldValue);
            }

            i++;
        }

        ArrayList<String> jsons = new ArrayList<>();

        for (Map.Entry<TypeField, Object> entry : fieldMap.entrySet()) {
            // Relies on TypeField.toString() giving JSON object text; an entry that fails to parse
            // is logged and left out of the result.
            String fieldParam = entry.getKey().toString();

            try {
                JSONObject newObj = new JSONObject(fieldParam);
                newObj.put("VALUE", entry.getValue());

                jsons.add(newObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsons;
    }

    /**
     * Maps a zxcvbn score to a colour, red through green for 0 to 4. Any other value falls back to
     * red.
     */
    public final int getStrengthColor(int score) {
        switch (score) {
            case 0:
                return context.getResources().getColor(R.color.redColor);
            case 1:
                return context.getResources().getColor(R.color.orangeColor);
            case 2:
                return context.getResources().getColor(R.color.yellowColor);
            case 3:
                return context.getResources().getColor(R.color.darkGreenColor);
            case 4:
                return context.getResources().getColor(R.color.greenColor);
            default:
                return context.getResources().getColor(R.color.redColor);
        }
    }

    /**
     * Converts the stored type int to Android input-type flags. Text and Unknown share
     * auto-correct with capitalised words. Password, Username and TextNoAutoCorrect use the
     * visible-password variation, so their characters are not masked. Date and YearMonth share the
     * datetime-date class. Any type not listed gets plain TYPE_CLASS_TEXT.
     */
    public final int getInputType(int fieldType) {
        int dateType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;

        if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Text || Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Unknown) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.TextNoAutoCorrect) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.URL) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.AlphaNumeric) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.PhoneNumber) {
            return InputType.TYPE_CLASS_PHONE;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Email) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Number) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.SensitiveNumber) {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Username) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Password) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Date || Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.YearMonth) {
            return dateType;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.CreditCard) {
            return InputType.TYPE_CLASS_NUMBER;
        } else if (Constants.FIELD_TYPE.fieldTypeFromValue(fieldType) == Constants.FIELD_TYPE.Address) {
            return InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        return InputType.TYPE_CLASS_TEXT;
    }

    /**
     * The parentFields entry goes by fieldId, the row by index, then the date keys are shifted
     * before notifying, so rows bound afterwards find their dates under their new positions.
     */
    public void removeField(int position) {
        TypeField field = fields.get(position);

        parentFields.remove(field.fieldId);
        fields.remove(position);
        shiftDateKeys(position);
        notifyItemRemoved(position);

        if (getItemCount() == 0) {
            fieldsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds new maps instead of editing while iterating. Example: removing position 1 from keys
     * {0, 1, 3} drops 1 and moves 3 to 2, giving {0, 2}.
     */
    private void shiftDateKeys(int removed) {
        Map<Integer, Date> shiftedValues = new HashMap<>();

        for (Map.Entry<Integer, Date> entry : dateValues.entrySet()) {
            int key = entry.getKey();

            if (key != removed) {
                shiftedValues.put(key > removed ? key - 1 : key, entry.getValue());
            }
        }

        dateValues = shiftedValues;

        SparseArray<String> shiftedMarkers = new SparseArray<>();

        for (int idx = 0; idx < dateMarkers.size(); idx++) {
            int key = dateMarkers.keyAt(idx);

            if (key != removed) {
                shiftedMarkers.put(key > removed ? key - 1 : key, dateMarkers.valueAt(idx));
            }
        }

        dateMarkers = shiftedMarkers;
    }

    /**
     * Sends a local broadcast whose "pos" and "custom" extras match the two parameters of
     * refreshPasswordFields.
     */
    public final void sendSyncBroadcast(int position) {
        Intent intent = new Intent("com.jalrator.barolo.action.SYNC_PP");

        intent.putExtra("pos", position);
        intent.putExtra("custom", (customMode ? "ic" : "inc"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Every opening first resets the shown list to all apps, so a filter from the last opening is
     * gone. A tap on an app writes its name and icon into the row, passes the package name to
     * RecordActivity and closes the dialog.
     */
    public final void showAppPicker(final TypeFieldHolder holder) {
        if (allApps == null || allApps.size() <= 0) {
            return;
        }

        // Adding all the fetched (sorted) apps to shown apps
        shownApps.clear();
        shownApps.addAll(allApps);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        View appsView = li.inflate(R.layout.dialog_apps_list, null);
        builder.setView(appsView);

        final ListView appsList = appsView.findViewById(R.id.apps_list);
        final TextInputEditText searchInput = appsView.findViewById(R.id.search_app);
        // ArrayAdapter works on the list it is given, so updateApps' clear and addAll change
        // shownApps itself.
        final AppAdapter appAdapter = new AppAdapter(context, R.layout.app_item_layout, shownApps);

        appsList.setDivider(null);
        // The dialog is created before the item listener is set, because the listener captures it
        // in order to dismiss it.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        appsList.setAdapter(appAdapter);
        appsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                AppModel app = (AppModel) parent.getItemAtPosition(position);

                Drawable iconDraw = null;

                // If the package can no longer be found, iconDraw stays null and the input shows
                // no left drawable.
                try {
                    iconDraw = context.getPackageManager().getApplicationIcon(app.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Write the selected app name to the input
                holder.inputText.setText(app.getName());
                // Prepend the icon of the app to the left
                holder.inputText.setCompoundDrawablesWithIntrinsicBounds(iconDraw, null, null, null);

                // Also pass the package name on to the activity
                ((RecordActivity) context).setSelectedAppPackage(app.getPackageName());

                dialog.dismiss();
            }
        });

        // Filtering runs both on the keyboard's search action and on every text change, so both
        // give the same list.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Filter the display array of apps based on the query
                    filterApps(appAdapter, v.getText().toString());
                    handled = true;
                }

                return handled;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Filter the display array of apps based on the query
                filterApps(appAdapter, text.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Hides the keyboard opened for the search box however the dialog closes, including a tap
        // outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Util.hideKeyboard(context, searchInput);
            }
        });

        dialog.show();
    }

    public void setPrefillText(String prefillText) {
        this.prefillText = prefillText;
    }

    /**
     * Always searches allApps rather than the current shown list, so deleting query characters
     * widens the result again. The match is a case-insensitive substring, for example "map"
     * matches "Maps". An empty query restores every app.
     */
    public final void filterApps(AppAdapter appAdapter, String filter) {
        List<AppModel> filtered = new ArrayList<>();

        if (filter.equals("")) {
            filtered.addAll(allApps);
        } else {
            for (AppModel model : allApps) {
                if (model.getName().toLowerCase().contains(filter.toLowerCase())) {
                    filtered.add(model);
                }
            }
        }

        // Send it back to the AppAdapter to re-draw the list view
        appAdapter.updateApps(filtered);
    }

    /**
     * Called from the switch listener after the switch has flipped, so isChecked() is the new
     * state and prefs still hold the old values. Turning an option on is always allowed.
     */
    public final boolean canToggleOption(CompoundButton view) {
        boolean canToggle;

        if (view.isChecked()) {
            canToggle = true;
        } else {
            // An option may only be turned off while at least one other option stays on
            boolean numbersEnabled = prefs.getBoolean("PasswordNumbers", true);
            boolean lowercaseEnabled = prefs.getBoolean("PasswordLowercase", true);
            boolean specialEnabled = prefs.getBoolean("PasswordSpecial", true);
            boolean uppercaseEnabled = prefs.getBoolean("PasswordUppercase", true);

            // Example: only numbers are on and the user turns numbers off. optionsOn is 1, the
            // numbers term subtracts 1, and the result 0 refuses the change. Any switch id not
            // matched below is treated as the numbers switch.
            int optionsOn = (numbersEnabled ? 1 : 0) + (lowercaseEnabled ? 1 : 0) + (specialEnabled ? 1 : 0) + (uppercaseEnabled ? 1 : 0);

            if (view.getId() == R.id.password_include_lowercase) {
                optionsOn = optionsOn - (lowercaseEnabled ? 1 : 0);
            } else if (view.getId() == R.id.password_include_uppercase) {
                optionsOn = optionsOn - (uppercaseEnabled ? 1 : 0);
            } else if (view.getId() == R.id.password_include_special) {
                optionsOn = optionsOn - (specialEnabled ? 1 : 0);
            } else {
                optionsOn = optionsOn - (numbersEnabled ? 1 : 0);
            }

            canToggle = optionsOn > 0;
        }

        return canToggle;
    }

    /**
     * Updates the UI strength bar for the given string (usually the password string)
     * Measures and sets the score and color to match it (0 is worst colored red, 4 is best)
     * One small addition is to ensure some color is always visible so we know some
     * strength is present (not entirely empty)
     *
     * @param value                the string to measure
     * @param recordFieldItemsView the record field
     */
    public final void updatePasswordStrength(String value, TypeFieldHolder recordFieldItemsView) {
        // Nothing changes for a row without a strength bar, or for a null or empty value, so
        // clearing the text leaves the last reading. Progress is the score plus one, so a score of
        // 0 still fills one step, and the colour uses the raw score.
        if (recordFieldItemsView.strengthBar != null) {

            if (value != null && value.length() != 0) {
                Strength measurement = strengthChecker.measure(value);
                int strength = 1 + measurement.getScore();
                recordFieldItemsView.strengthBar.setProgress(strength);
                recordFieldItemsView.strengthBar.getProgressDrawable().setColorFilter(getStrengthColor(strength - 1), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Creates one set of listeners for each new holder. Custom mode adds a menu callback, which is
     * what makes the holder wire its menu button and ParentFieldWatcher. Non-custom mode swaps in
     * a click listener that also handles the app buttons.
     */
    @Override
    public TypeFieldHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View recordFieldItemsView;

        IMySeekbarCompatChange seekBarListener = new IMySeekbarCompatChange() {
            @Override
            public void onSeekbarChanged(SeekBar view, int progress, int position, TypeFieldHolder recordFieldItemsView) {
                // The length is written before loadPasswordPrefs, so the reload picks up the new
                // length for generation. The broadcast lets other password rows follow the change.
                prefs.edit().putInt("PasswordLength", progress).apply();

                loadPasswordPrefs(recordFieldItemsView);

                String generatedPassword = Util.generatePassword(passwordLength, lowercaseEnabled, uppercaseEnabled, numbersEnabled, specialEnabled, false);
                recordFieldItemsView.inputText.setText(generatedPassword);

                sendSyncBroadcast(position);
            }
        };

        IMySwitchCompatChangeV2 switchChangeListener = new IMySwitchCompatChangeV2() {
            @Override
            public void onSwitchChanged(CompoundButton view, boolean checked, int position, TypeFieldHolder recordFieldItemsView) {
                // Checked before the prefs are written, because canToggleOption reads the prior
                // values from prefs.
                boolean canToggle = canToggleOption(view);

                if (canToggle) {
                    switch (view.getId()) {
                        case R.id.password_include_numbers:
                            prefs.edit().putBoolean("PasswordNumbers", checked).apply();
                            break;
                        case R.id.password_include_special:
                            prefs.edit().putBoolean("PasswordSpecial", checked).apply();
                            break;
                        case R.id.password_include_uppercase:
                            prefs.edit().putBoolean("PasswordUppercase", checked).apply();
                            break;
                        case R.id.password_include_lowercase:
                            prefs.edit().putBoolean("PasswordLowercase", checked).apply();
                            break;
                    }

                    // Load the prefs so we can retry generating the password
                    loadPasswordPrefs(recordFieldItemsView);

                    String generatedPassword = Util.generatePassword(passwordLength, lowercaseEnabled, uppercaseEnabled, numbersEnabled, specialEnabled, false);
                    recordFieldItemsView.inputText.setText(generatedPassword);

                    sendSyncBroadcast(position);
                } else {
                    // Force it back to On state
                    view.setChecked(true);

                    Toast.makeText(context, R.string.password_generator_warning, Toast.LENGTH_SHORT).show();
                }
            }
        };

        IMyViewHolderClicksV2 clickListener = new IMyViewHolderClicksV2() {
            @Override
            public void onViewClicked(View v, int position, TypeFieldHolder recordFieldItemsView) {
                // Custom-mode buttons: generate fills the input from the cached settings after
                // reloading them, and settings shows or hides the panel. Both tap events are
                // tracked. Neither sends a sync broadcast.
                if (v.getId() == R.id.password_generate_random) {
                    MetricsManager.trackEvent("EditGeneratePasswordTapped");
                    loadPasswordPrefs(recordFieldItemsView);
                    String generatedPassword = Util.generatePassword(passwordLength, lowercaseEnabled, uppercaseEnabled, numbersEnabled, specialEnabled, false);
                    recordFieldItemsView.inputText.setText(generatedPassword);
                } else if (v.getId() == R.id.password_generate_settings) {
                    MetricsManager.trackEvent("EditPasswordGeneratorSettingsTapped");
                    recordFieldItemsView.toggleSettingsPanel();
                    loadPasswordPrefs(recordFieldItemsView);
                }
            }
        };

        if (customMode) {
            recordFieldItemsView = inflater.inflate(R.layout.custom_type_field_layout, parent, false);

            MenuItemCallback menuItemListener = new MenuItemCallback() {
                @Override
                public boolean onMenuItemSelected(MenuItem item, int position) {
                    // Guard against positions past the end of the fields list
                    if (position >= getItemCount()) {
                        return false;
                    }

                    final TypeField field = fields.get(position);

                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            // Starts NewRecordFieldActivity with request code 1227, passing the
                            // field and its position as extras.
                            Intent intent = new Intent(context, NewRecordFieldActivity.class);
                            intent.putExtra("TYPE_FIELD_ITEM", field);
                            intent.putExtra("EDITED_FIELD_DATA_POS", position);
                            ((Activity) context).startActivityForResult(intent, 1227);

                            break;
                        case R.id.action_delete:
                            // Removal happens only after the user confirms in the dialog, using
                            // the position captured when the menu item was picked.
                            Util.createAlertDialog(context, null, context.getString(R.string.custom_type_field_remove),
                                    context.getString(R.string.delete_str), context.getString(R.string.cancel_str),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeField(position);
                                            dialog.dismiss();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, false, false).show();

                            break;
                    }

                    return true;
                }
            };

            // Passing the menu callback is what makes the holder look up toggle_menu and attach a
            // ParentFieldWatcher.
            return new TypeFieldHolder(recordFieldItemsView, menuItemListener, clickListener, switchChangeListener, seekBarListener);
        } else {
            // inflate the view (type_field_layout.xml) for this adapter
            recordFieldItemsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.type_field_layout, parent, false);

            // Same as the custom click listener for the two password buttons but without event
            // tracking, plus the select-app and clear-app buttons.
            IMyViewHolderClicksV2 appClickListener = new IMyViewHolderClicksV2() {
                @Override
                public void onViewClicked(View v, int position, TypeFieldHolder recordFieldItemsView) {
                    if (v.getId() == R.id.password_generate_random) {
                        loadPasswordPrefs(recordFieldItemsView);
                        String generatedPassword = Util.generatePassword(passwordLength, lowercaseEnabled, uppercaseEnabled, numbersEnabled, specialEnabled, false);
                        recordFieldItemsView.inputText.setText(generatedPassword);
                    } else if (v.getId() == R.id.password_generate_settings) {
                        recordFieldItemsView.toggleSettingsPanel();
                        loadPasswordPrefs(recordFieldItemsView);
                    } else if (v.getId() == R.id.select_app_btn) {
                        showAppPicker(recordFieldItemsView);
                    } else if (v.getId() == R.id.clear_selected_app_btn) {
                        ((RecordActivity) context).clearSelectedApp();
                        // Clearing removes both the text and the compound drawable set by the
                        // picker, and RecordActivity is told to clear its selected package.
                        recordFieldItemsView.inputText.setText("");
                        recordFieldItemsView.inputText.setCompoundDrawables(null, null, null, null);
                    }
                }
            };

            // Without a menu callback the holder has no menu button and no ParentFieldWatcher, so
            // edits here never write back into parentFields.
            return new TypeFieldHolder(recordFieldItemsView, null, appClickListener, switchChangeListener, seekBarListener);
        }
    }

    /**
     * Load up various password settings and apply them to the itemview given in parameter
     */
    public final void loadPasswordPrefs(TypeFieldHolder recordFieldItemsView) {
        // Reads every setting with its default (18, all classes on) into the shared cache. Given a
        // holder, it also applies them to that holder's panel with untagged controls, so a control
        // whose value changes fires its listener if one is already attached.
        passwordLength = prefs.getInt("PasswordLength", 18);
        lowercaseEnabled = prefs.getBoolean("PasswordLowercase", true);
        uppercaseEnabled = prefs.getBoolean("PasswordUppercase", true);
        numbersEnabled = prefs.getBoolean("PasswordNumbers", true);
        specialEnabled = prefs.getBoolean("PasswordSpecial", true);

        if (recordFieldItemsView != null) {
            recordFieldItemsView.applyPasswordSettings(passwordLength,
                    lowercaseEnabled, uppercaseEnabled, specialEnabled, numbersEnabled, false);
        }
    }

    /**
     * Called when there is a change event on a setting (for password generator) in one field
     * (and there are other password fields that match that setting) so we need to update
     * the related fields to stay in sync. Note: Use of cached values of "passwordLength,
     * lowercaseEnabled, uppercaseEnabled, specialEnabled and numbersEnabled" from the
     * loadPasswordPrefs calls (or directly after changing a setting).
     */
    public void refreshPasswordFields(int changedFieldPos, String changedFragment) {
        // Reads the settings again from prefs, then pushes them into every visible password row
        // except the one that sent the change. Rows not on screen get the cached values from
        // onBindViewHolder when they are next bound.
        passwordLength = prefs.getInt("PasswordLength", 18);
        lowercaseEnabled = prefs.getBoolean("PasswordLowercase", true);
        uppercaseEnabled = prefs.getBoolean("PasswordUppercase", true);
        numbersEnabled = prefs.getBoolean("PasswordNumbers", true);
        specialEnabled = prefs.getBoolean("PasswordSpecial", true);

        // Apply the current settings to the other password fields so they pick up the change
        for (int idx = 0; idx < recyclerView.getChildCount(); idx++) {
            // Only attached children are visited, and a child that is being removed reports
            // NO_POSITION and is skipped.
            int pos = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(idx));

            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }

            // Skip the field whose setting just changed
            if (!customMode && changedFragment.equals("inc") && (pos == changedFieldPos)) {
                continue;
            } else if (customMode && changedFragment.equals("ic") && (pos == changedFieldPos)) {
                continue;
            }

            // Attempt to get the Type field content item view, via it's container view
            TypeField typeField = fields.get(pos);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder((View) recyclerView.getChildAt(idx));
            TypeFieldHolder typeFieldHolder = (TypeFieldHolder) holder;

            // Only Password rows are updated. Passing true tags the controls, so the programmatic
            // changes are not treated as user edits.
            if (typeField.type == Constants.FIELD_TYPE.Password.value) {
                // This card is a password - attempt to apply to passwords
                typeFieldHolder.applyPasswordSettings(
                        passwordLength, lowercaseEnabled, uppercaseEnabled, specialEnabled, numbersEnabled, true);
            }
        }
    }

    /**
     * Displays the data at the specified position.
     * This is triggered when the Layout Manager is ready to draw the view (when you scroll past its bounds, etc).
     * Update the contents of the ViewHolder (the actual view items).
     *
     * @param recordFieldItemsView The ViewHolder which should be updated to represent the contents of the item at the given position in the data set.
     * @param position             The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(final TypeFieldHolder recordFieldItemsView, final int position) {
        // Rebinding resets everything a previous use of this holder may have set (watchers,
        // listeners, padding, gravity, filters, visibility), then sets up the field type, then
        // writes the value. Writing the value last lets the watchers added here see it.
        View focused = ((Activity) context).getCurrentFocus();

        if (focused != null) {
            focused.clearFocus();
        }

        final TypeField dataItem = fields.get(position);
        recordFieldItemsView.setFieldType(dataItem.type);

        final Constants.FIELD_TYPE currentFieldType = Constants.FIELD_TYPE.fieldTypeFromValue(dataItem.type);

        // When editing a record, let the activity watch the text changes
        if (context instanceof EditRecordActivity) {
            // The old edit watcher is removed before the activity's current one is added, so a
            // recycled holder does not stack watchers. Because it is added before the value is
            // bound, the activity's watcher also sees the bind's setText.
            recordFieldItemsView.inputText.removeTextChangedListener(recordFieldItemsView.editWatcher);
            recordFieldItemsView.editWatcher = ((EditRecordActivity) context).getTextWatcher();
            recordFieldItemsView.inputText.addTextChangedListener(recordFieldItemsView.editWatcher);
        }

        if (customMode) {
            // Normalize the right padding of recycled custom inputs
            if (recordFieldItemsView.inputText.getPaddingRight() > spacingPx * 4) {
                recordFieldItemsView.inputText.setPadding(recordFieldItemsView.inputText.getPaddingLeft(),
                        recordFieldItemsView.inputText.getPaddingTop(),
                        recordFieldItemsView.inputText.getPaddingRight() - (spacingPx * 4),
                        recordFieldItemsView.inputText.getPaddingBottom());
            }

            if (recordFieldItemsView.inputText.getPaddingRight() < spacingPx) {
                recordFieldItemsView.inputText.setPadding(recordFieldItemsView.inputText.getPaddingLeft(),
                        recordFieldItemsView.inputText.getPaddingTop(),
                        recordFieldItemsView.inputText.getPaddingRight() + (spacingPx),
                        recordFieldItemsView.inputText.getPaddingBottom());
            }
        } else {
            // Non-custom rows go straight back to the padding taken from the layout when the
            // holder was created.
            recordFieldItemsView.inputText.setPadding(recordFieldItemsView.inputText.getPaddingLeft(),
                    recordFieldItemsView.inputText.getPaddingTop(),
                    recordFieldItemsView.baseRightPadding,
                    recordFieldItemsView.inputText.getPaddingBottom());
        }

        FrameLayout.LayoutParams params = null;

        // Gravity and margins are reset on every bind, so a holder reused from a password
        // row has its menu button centered again.
        if (customMode && recordFieldItemsView.toggleMenuButton != null) {
            params = (FrameLayout.LayoutParams) recordFieldItemsView.toggleMenuButton.getLayoutParams();
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.bottomMargin = 0;
            params.topMargin = 0;
        }

        // One-time passwords and the app field (5000) of form type 17 are not editable
        recordFieldItemsView.inputTextContainer.setPasswordVisibilityToggleEnabled(false);
        recordFieldItemsView.inputText.setEnabled(dataItem.type != Constants.FIELD_TYPE.OneTimePassword.value
                && !(formType == 17 && dataItem.fieldId == 5000));

        // Hide the password "action" buttons (shown again below for password fields)
        recordFieldItemsView.passwordActions.setVisibility(View.GONE);

        if (!customMode) {
            recordFieldItemsView.appAction.setVisibility(View.GONE);
        }

        // Allow formatting the text input
        recordFieldItemsView.inputText.removeTextChangedListener(recordFieldItemsView.formatWatcher);
        recordFieldItemsView.inputText.removeTextChangedListener(recordFieldItemsView.phoneWatcher);
        recordFieldItemsView.inputText.removeTextChangedListener(recordFieldItemsView.passwordWatcher);
        recordFieldItemsView.inputText.setOnKeyListener(null);
        recordFieldItemsView.inputText.setOnTouchListener(null);
        // A new format watcher is made for each bind around this row's container.
        recordFieldItemsView.formatWatcher = new TypeFieldTextWatcher(recordFieldItemsView.inputTextContainer);
        recordFieldItemsView.inputText.addTextChangedListener(recordFieldItemsView.formatWatcher);
        // Reset to visible because a form type 17 bind for field 5001 may have hidden it.
        recordFieldItemsView.inputTextParent.setVisibility(View.VISIBLE);
        // Hide the password settings
        recordFieldItemsView.passwordSettingsParent.setVisibility(View.GONE);

        int inputType = getInputType(dataItem.type);

        recordFieldItemsView.inputText.setInputType(inputType);
        recordFieldItemsView.inputText.setTypeface(Typeface.DEFAULT);

        // Setup a filter for the field if the field type is AlphaNumeric
        if (dataItem.type == Constants.FIELD_TYPE.AlphaNumeric.value) {
            // The filter rejects a whole inserted chunk if any character is not a letter, digit or
            // whitespace. Returning "" drops the chunk, so pasting "a-b" inserts nothing. This
            // array replaces the layout's filters for this row; other types get baseFilters back.
            recordFieldItemsView.inputText.setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            if (source.toString().matches("[0-9a-zA-Z\\s]*")) {
                                return source;
                            }

                            return "";
                        }
                    }
            });
        } else {
            recordFieldItemsView.inputText.setFilters(recordFieldItemsView.baseFilters);
        }

        String fieldTitle = dataItem.name;
        recordFieldItemsView.inputTextContainer.setHint(fieldTitle);

        // The show/hide toggle is enabled only for SensitiveNumber rows outside custom mode.
        if (!customMode && currentFieldType == Constants.FIELD_TYPE.SensitiveNumber) {
            recordFieldItemsView.inputTextContainer.setPasswordVisibilityToggleEnabled(true);
        } else {
            recordFieldItemsView.inputTextContainer.setPasswordVisibilityToggleEnabled(false);
        }

        // If the current view is password, we want to show the value as such
        if (currentFieldType == Constants.FIELD_TYPE.Password) {
            // params is non-null only in custom mode when the row has a menu button, so this moves
            // that button to the top end, 14dp down.
            if (customMode && params != null && recordFieldItemsView.toggleMenuButton != null) {
                // Move the toggle button to the top end of the field
                params.gravity = Gravity.TOP | Gravity.END;
                params.topMargin = SizeHelper.dpToPx(14, context);
            }

            // Add some padding to the right to leave room for the password action buttons
            recordFieldItemsView.inputText.setPadding(recordFieldItemsView.inputText.getPaddingLeft(),
                    recordFieldItemsView.inputText.getPaddingTop(),
                    recordFieldItemsView.inputText.getPaddingRight() + (spacingPx * 4),
                    recordFieldItemsView.inputText.getPaddingBottom());

            // Show the password actions
            recordFieldItemsView.passwordActions.setVisibility(View.VISIBLE);

            // Update the settings panel in the view (even if currently hidden)
            recordFieldItemsView.applyPasswordSettings(passwordLength, lowercaseEnabled,
                    uppercaseEnabled, specialEnabled, numbersEnabled, false);

            recordFieldItemsView.passwordWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Let's measure the strength of the password and update the strength bar
                    updatePasswordStrength(s.toString(), recordFieldItemsView);
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            recordFieldItemsView.inputText.addTextChangedListener(recordFieldItemsView.passwordWatcher);
        } else if (currentFieldType == Constants.FIELD_TYPE.Date) {
            // Consumes every key event sent to the view, so only the picker changes the text.
            recordFieldItemsView.inputText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Prevent typing on the edittext
                    return true;
                }
            });

            recordFieldItemsView.inputText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger lift opens a picker, and returning true consumes it; other
                    // touch actions return false.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        String realDate = recordFieldItemsView.inputText.getText().toString();
                        Calendar calendar = Calendar.getInstance();

                        // The picker starts from the stored Date if there is one. Otherwise it
                        // parses the text as MM/dd/yyyy, and if that fails (for example on locale
                        // text) the error is logged and the calendar stays at today.
                        if (dateValues.containsKey(recordFieldItemsView.getAdapterPosition())) {
                            Date formattedDate = dateValues.get(recordFieldItemsView.getAdapterPosition());
                            calendar.setTime(formattedDate);
                        } else {
                            if (realDate.length() > 0) {
                                try {
                                    Date formattedDate = dateInputFormat.parse(realDate);
                                    calendar.setTime(formattedDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        FragmentActivity activity = (AppCompatActivity) context;

                        // The holder is the picker's listener. Its onDateSet forwards the result
                        // with the holder's current adapter position.
                        com.wdullaer.materialdatetimepicker.date.DatePickerDialog startDate = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(recordFieldItemsView, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        startDate.show(activity.getFragmentManager(), "dpd" + Math.floor(Math.random() % 1000));

                        return true;
                    }

                    return false;
                }
            });
        } else if (currentFieldType == Constants.FIELD_TYPE.PhoneNumber) {
            // A new PhoneNumberFormattingTextWatcher is made for each bind of a phone row.
            recordFieldItemsView.phoneWatcher = new PhoneNumberFormattingTextWatcher();
            recordFieldItemsView.inputText.addTextChangedListener(recordFieldItemsView.phoneWatcher);
        } else if (currentFieldType == Constants.FIELD_TYPE.YearMonth) {
            // Unlike Date rows, no key listener is set here, so keys still reach the input. The
            // picker starts from the text parsed as MM/yyyy, or from today if it is empty or does
            // not parse.
            recordFieldItemsView.inputText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        String realDate = recordFieldItemsView.inputText.getText().toString();
                        Calendar calendar = Calendar.getInstance();

                        if (realDate.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");

                            try {
                                Date formattedDate = sdf.parse(realDate);
                                calendar.setTime(formattedDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        FragmentActivity activity = (AppCompatActivity) context;

                        MonthYearPickerDialog pickerDialog = new MonthYearPickerDialog();
                        // The creation callback sets the starting month and year once the dialog
                        // has built its widget. The holder is passed as the listener for the
                        // result.
                        pickerDialog.setListeners(recordFieldItemsView, new MonthYearPickerDialog.CreationCompleted() {
                            @Override
                            public void onCreationCompleted(MonthYearPickerDialog widget) {
                                widget.setMonthYear(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
                            }
                        });
                        pickerDialog.show(activity.getSupportFragmentManager(), "mypd" + Math.floor(Math.random() % 1000));

                        return true;
                    }

                    return false;
                }
            });
        }

        if (formType == 17) {
            // The URL field (5001) is hidden in this form
            recordFieldItemsView.inputTextParent.setVisibility((dataItem.fieldId == 5001) ? View.GONE : View.VISIBLE);

            // Field 1 updates the current icon from its URL text once it loses focus
            if (dataItem.fieldId == 1) {
                // Here the focus listener is replaced; outside form type 17 it is cleared, so a
                // recycled holder that showed field 1 stops fetching icons.
                recordFieldItemsView.inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // If lost focus, try to fetch the icon for the url (or use the local version)
                        if (!hasFocus) {
                            fetchIconForUrl(v);
                        }
                    }
                });

                if (prefillText != null && prefillText.length() > 0) {
                    // Only use prefillText here if the text contains a period (likely a URL)
                    if (prefillText.contains(".")) {
                        recordFieldItemsView.inputText.setText(prefillText);
                    }
                }
            } else if (dataItem.fieldId == 5000) {
                if (prefillText != null && prefillText.length() > 0) {
                    // Only use prefillText here if the text doesn't contain a period
                    if (!prefillText.contains(".")) {
                        recordFieldItemsView.inputText.setText(prefillText);
                    }
                }

                // The app buttons appear only in non-custom mode, since onCreateViewHolder wires
                // them only for that layout.
                if (!customMode) {
                    // Show the "app action" buttons which allow the user to choose an app
                    recordFieldItemsView.appAction.setVisibility(View.VISIBLE);
                }
            }
        } else {
            recordFieldItemsView.inputText.setOnFocusChangeListener(null);
        }

        // The stored value is written after all setup and after any prefill, so it wins. In custom
        // mode the row's position goes into the input's tag so ParentFieldWatcher can find the row
        // during this bind. A null tag makes the watcher ignore edits.
        if (parentFields.get(dataItem.fieldId) != null) {
            ParentField field = parentFields.get(dataItem.fieldId);

            if (customMode) {
                recordFieldItemsView.inputText.setTag(position);
            }

            bindFieldValue(position, field.value, dataItem, recordFieldItemsView);
        } else if (customMode) {
            recordFieldItemsView.inputText.setTag(null);
        }

        // Attempt to focus the given position (only given position is not absolute default)
        if (focusPosition != -1 && position == focusPosition) {
            // Ask this view to request focus
            recordFieldItemsView.inputText.requestFocus();
            // Let's attempt to forcibly open the keyboard
            Util.showKeyboard(context, recordFieldItemsView.inputText);
        }
    }

    /**
     * Returns without acting on a null view or when RecordActivity refuses the fetch. An empty or
     * invalid URL sets the default icon. A favicon already on disk for the URL loads through
     * Picasso. Otherwise the "getUrlIcon" cloud function is called in the background with the URL,
     * and its JSON reply's "icon" value is downloaded into currentIcon.
     */
    public final void fetchIconForUrl(View v) {
        if (v == null) {
            return;
        }

        if (context instanceof RecordActivity && !((RecordActivity) context).canFetchIcon()) {
            return;
        }

        // The inputs passed in are TextInputEditText, which extends AppCompatEditText, so the cast
        // holds for them.
        AppCompatEditText inputField = (AppCompatEditText) v;

        final String urlValue = inputField.getText().toString();
        URLValidator validator = new URLValidator();

        // This branch casts context to RecordActivity without the instanceof check used in the
        // callback below.
        if (urlValue.length() == 0 || !validator.validate(urlValue)) {
            ((RecordActivity) context).setDefaultIcon();
            return;
        }

        String localFileName = Util.getFavIconPath(urlValue, context);

        if (localFileName != null) {
            File f = new File(localFileName);
            Picasso.with(context).load(f).into(currentIcon);
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("url", urlValue);

            ParseCloud.callFunctionInBackground("getUrlIcon", params, new FunctionCallback<String>() {
                @Override
                public void done(String object, com.parse.ParseException e) {
                    if (e == null) {
                        try {
                            JSONObject resp = new JSONObject(object);
                            String tempIconUrl = resp.getString("icon");

                            if (Util.isValidUrl(tempIconUrl) && currentIcon != null) {
                                // Download the returned icon into the current icon view
                                new SaveFavIconTask(context, currentIcon, urlValue).execute(tempIconUrl);
                            } else {
                                // Otherwise fall back to the default icon
                                if (context instanceof RecordActivity) {
                                    ((RecordActivity) context).setDefaultIcon();
                                }
                            }
                        } catch (JSONException jsonE) {
                            jsonE.printStackTrace();

                            if (context instanceof RecordActivity) {
                                ((RecordActivity) context).setDefaultIcon();
                            }
                        }
                    } else {
                        e.printStackTrace();

                        if (context instanceof RecordActivity) {
                            ((RecordActivity) context).setDefaultIcon();
                        }
                    }
                }
            });
        }
    }

    /**
     * Applies the given field value to the given field content/container view
     */
    public final void bindFieldValue(int position, String field, TypeField dataItem, TypeFieldHolder fieldHolder) {
        // Called from onBindViewHolder with the row's stored ParentField value. For Date and
        // YearMonth a value containing "!" loses its first character, for example "!03/05/2021"
        // becomes "03/05/2021". A Date is parsed as MM/dd/yyyy, shown in locale form and stored at
        // its position so collecting gives back the canonical form. If parsing fails, the raw text
        // is shown and no Date is stored.
        String value = field;
        Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE.fieldTypeFromValue(dataItem.type);

        if ((fieldType == Constants.FIELD_TYPE.Date || fieldType == Constants.FIELD_TYPE.YearMonth) && value.contains("!")) {
            value = value.substring(1);
        }

        if (fieldType == Constants.FIELD_TYPE.Date) {
            try {
                // Stored dates use MM/dd/yyyy - parse the value, then show it
                // in the locale's short format
                Date formattedDate = dateInputFormat.parse(value);

                fieldHolder.inputText.setText(dateFormat.format(formattedDate));
                dateValues.put(position, formattedDate);
            } catch (ParseException e) {
                e.printStackTrace();

                // If not able to parse, blind-assign to text input
                fieldHolder.inputText.setText(value);
            }
        }

        // Let's remove any none alphanumeric characters
        if (fieldType == Constants.FIELD_TYPE.AlphaNumeric) {
            // Removes everything except letters, digits and whitespace, for example "A-1 b"
            // becomes "A1 b", to match the input filter set in onBindViewHolder.
            value = value.replaceAll("[^0-9a-zA-Z\\s]*", "");
        }

        // Date rows already set their text above; every other type, YearMonth included, shows the
        // value as it now stands.
        if (fieldType != Constants.FIELD_TYPE.Date) {
            fieldHolder.inputText.setText(value);
        }

        if (formType == 17) {
            // Field 1 holds the URL the current icon is fetched for
            if (dataItem.fieldId == 1) {
                // Binding field 1 with a value starts an icon lookup for it, the same as losing
                // focus does.
                fetchIconForUrl(fieldHolder.inputText);
            }
        }
    }

    /**
     * Appends the field, so getItemCount() - 1 is the new row's index both for the insert notice
     * and for the date marker.
     */
    public void addField(TypeField newField, ParentField value) {
        fields.add(newField);

        notifyItemInserted(getItemCount() - 1);

        if (value != null) {
            if (formType == 17 && newField.fieldId == 5001) {
                this.pendingUrl = value.value;
            }

            // Keyed by fieldId, so adding a second field with the same fieldId replaces the
            // earlier value.
            parentFields.put(newField.fieldId, value);

            if (newField.type == Constants.FIELD_TYPE.Date.value) {
                // Only Date values that start with "!" get a marker; a YearMonth value keeps its
                // prefix nowhere.
                if (value.value != null && value.value.startsWith("!")) {
                    dateMarkers.put(getItemCount() - 1, value.value);
                }
            }
        }
    }

    /**
     * The definition changes but parentFields, dateValues and dateMarkers are left as they are for
     * this index. The rebind from notifyItemChanged then focuses the row.
     */
    public void replaceField(int fieldPosition, TypeField newField) {
        fields.set(fieldPosition, newField);
        notifyItemChanged(fieldPosition);

        // Let's mark this position for focus
        focusPosition = fieldPosition;
    }

    /**
     * Uses the field's list index as the child index. A field not in the list gives -1, getChildAt
     * returns null for it, and the method returns without effect.
     */
    public void showFieldError(TypeField field, String message) {
        int position = fields.indexOf(field);

        View cl = recyclerView.getChildAt(position);

        if (cl == null || field == null) {
            return;
        }

        TextInputLayout inputContainer = cl.findViewById(R.id.input_text_container);

        if (inputContainer != null) {
            inputContainer.setErrorEnabled(true);
            inputContainer.setError(message);
            inputContainer.requestFocus();
        }
    }

    /**
     * Returns the stored marker only when it equals "!" plus the input, otherwise null. For
     * example, marker "!03/05/2021" with input "03/05/2021" returns "!03/05/2021"; input
     * "04/05/2021" returns null.
     */
    public final String resolveDateMarker(int position, String input) {
        String result = null;
        String key = "!" + input;

        if (dateMarkers.indexOfKey(position) >= 0) {
            if (dateMarkers.get(position).equals(key)) {
                result = key;
            }
        }

        return result;
    }

    /**
     * Row count equals the field list's size; removeField hides the container when this reaches 0.
     */
    @Override
    public int getItemCount() {
        return fields.size();
    }

    /**
     * Callback for a date picked in one of the pickers; the result is applied to the
     * field at the given position.
     */
    public interface DateSetCallback {
        /**
         * The material picker overload receives a full date to store and show.
         */
        void onDateSelected(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth, int position);

        /**
         * The framework DatePicker overload writes only month and year as text.
         */
        void onDateSelected(DatePicker view, int year, int monthOfYear, int dayOfMonth, int position);
    }

    /**
     * Serves the app picker rows: name and icon from AppModel, with one AppViewHolder kept in each
     * row view's tag.
     */
    public class AppAdapter extends ArrayAdapter<AppModel> {
        public int layoutId;

        public AppAdapter(Context context, int resource, List<AppModel> items) {
            super(context, resource, items);

            layoutId = resource;
        }

        /**
         * Replaces the adapter's contents, which are the shownApps list, with the filtered apps
         * and redraws the list.
         */
        public void updateApps(List<AppModel> newApps) {
            if (getCount() > 0) {
                clear();
            }

            addAll(newApps);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;

            AppModel appModel = getItem(position);

            // A new row view is inflated only when none is recycled, and its looked-up children
            // are kept in the tag for reuse.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                convertView = inflater.inflate(layoutId, parent, false);
                holder = new AppViewHolder();

                holder.name = convertView.findViewById(R.id.app_name);
                holder.icon = convertView.findViewById(R.id.app_icon);

                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }

            // If we have an app - populate the views with the information from the model
            if (appModel != null) {
                holder.name.setText(appModel.getName());

                try {
                    // The icon is fetched from PackageManager on every getView; an uninstalled
                    // package falls back to default_earth.
                    holder.icon.setImageDrawable(getContext().getPackageManager().getApplicationIcon(appModel.getPackageName()));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                    holder.icon.setImageResource(R.drawable.default_earth);
                }
            }

            return convertView;
        }

        public class AppViewHolder {
            public AppCompatTextView name;
            public AppCompatImageView icon;
        }
    }

    // BEGIN INNER CLASSES //

    /**
     * Callback for an item picked in a custom field's popup menu, with the adapter
     * position of that field.
     */
    public interface MenuItemCallback {
        boolean onMenuItemSelected(MenuItem item, int position);
    }

    /**
     * Holder of one type field row: the input, the password actions and settings panel,
     * and (in custom mode) the field menu toggle.
     */
    public class TypeFieldHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, PopupMenu.OnMenuItemClickListener, OnDateSetListener,
            CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, DatePickerDialog.OnDateSetListener {

        /**
         * Stays -1 until setFieldType runs at the start of each bind.
         */
        public int fieldType = -1;

        public TextInputLayout inputTextContainer;

        public TextInputEditText inputText;

        /**
         * The previous bind's watchers are kept here so the next bind can remove exactly those
         * instances before adding new ones.
         */
        public TextWatcher editWatcher;
        public TextWatcher formatWatcher;
        public TextWatcher phoneWatcher;
        public TextWatcher passwordWatcher;
        /**
         * Taken from the layout at creation, so each bind can put padding and filters back after a
         * password or AlphaNumeric row changed them.
         */
        public int baseRightPadding;
        public InputFilter[] baseFilters;

        public LinearLayout inputTextParent;

        public LinearLayout passwordActions;
        /**
         * Only non-custom rows use it; onBindViewHolder shows it for field 5000 in form type 17.
         */
        public LinearLayout appAction;

        public AppCompatImageView settingsButton;
        public AppCompatImageView generateButton;
        /**
         * Stays null when no menu callback is given, and onBindViewHolder checks for that.
         */
        public AppCompatImageView toggleMenuButton;

        public AppCompatImageView selectAppButton;
        public AppCompatImageView clearAppButton;

        public IMyViewHolderClicksV2 clickListener;
        public IMySeekbarCompatChange seekBarListener;
        public IMySwitchCompatChangeV2 switchListener;
        public MenuItemCallback menuListener;
        /**
         * Created once per holder in the constructor and called by both onDateSet overloads.
         */
        public DateSetCallback dateListener;

        public LinearLayout passwordSettingsParent;
        public LinearLayout passwordSettingsContainer;

        /**
         * May be missing from the layout; updatePasswordStrength checks for null.
         */
        public ProgressBar strengthBar;

        public AppCompatSeekBar lengthSeekBar;
        public final AppCompatTextView lengthText;
        public SwitchCompat lowercaseSwitch;
        public SwitchCompat uppercaseSwitch;
        public SwitchCompat specialSwitch;
        public SwitchCompat numbersSwitch;

        /**
         * The settings and generate buttons and the password settings panel are looked up without
         * null checks, so both row layouts must contain them. The app buttons and the menu button
         * are optional.
         */
        public TypeFieldHolder(View v, MenuItemCallback menuItemCallback, final IMyViewHolderClicksV2 clicker, IMySwitchCompatChangeV2 switchListener, IMySeekbarCompatChange seekListener) {
            super(v);

            inputText = v.findViewById(R.id.input_text);
            baseRightPadding = inputText.getPaddingRight();
            baseFilters = inputText.getFilters();
            inputTextParent = v.findViewById(R.id.input_text_parent);
            passwordActions = v.findViewById(R.id.password_actions);
            appAction = v.findViewById(R.id.app_action);
            inputTextContainer = v.findViewById(R.id.input_text_container);
            selectAppButton = v.findViewById(R.id.select_app_btn);
            clearAppButton = v.findViewById(R.id.clear_selected_app_btn);
            generateButton = v.findViewById(R.id.password_generate_random);
            settingsButton = v.findViewById(R.id.password_generate_settings);

            settingsButton.setOnClickListener(this);
            generateButton.setOnClickListener(this);

            if (selectAppButton != null) {
                selectAppButton.setOnClickListener(this);
            }

            if (clearAppButton != null) {
                clearAppButton.setOnClickListener(this);
            }

            // Each listener is kept only if non-null; a missing one leaves the field null, and
            // events it would handle then fail.
            if (clicker != null) {
                clickListener = clicker;
            }

            if (seekListener != null) {
                seekBarListener = seekListener;
            }

            if (switchListener != null) {
                this.switchListener = switchListener;
            }

            // The field menu is only available in custom mode
            if (menuItemCallback != null) {
                toggleMenuButton = v.findViewById(R.id.toggle_menu);
                toggleMenuButton.setOnClickListener(this);

                this.menuListener = menuItemCallback;
            }

            // Writes the picked dates back into the input
            dateListener = new DateSetCallback() {
                @Override
                public void onDateSelected(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int month, int day, int position) {
                    // The material picker gives a zero-based month, so it is incremented and
                    // zero-padded. Year 2021, month 2, day 5 gives "03/05/2021". That string is
                    // parsed back, stored at the position and shown in locale form. A parse
                    // failure is logged and changes nothing.
                    month++;
                    String monthText;
                    String dayText;

                    if (month < 10) {
                        monthText = "0" + month;
                    } else {
                        monthText = Integer.toString(month);
                    }

                    if (day < 10) {
                        dayText = "0" + day;
                    } else {
                        dayText = Integer.toString(day);
                    }

                    String dateString = monthText + "/" + dayText + "/" + year;
                    try {
                        Date date = dateInputFormat.parse(dateString);
                        dateValues.put(position, date);

                        inputText.setText(dateFormat.format(date));
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onDateSelected(DatePicker datePicker, int year, int month, int day, int position) {
                    // No increment here; the month is padded as received. Month 4 of 2021 gives
                    // "04/2021". No Date is stored, so collecting takes the text as shown.
                    String monthText;

                    if (month < 10) {
                        monthText = "0" + month;
                    } else {
                        monthText = Integer.toString(month);
                    }

                    String dateString = monthText + "/" + year;

                    inputText.setText(dateString);
                }
            };

            // Retrieve the password options panel for later use
            passwordSettingsParent = v.findViewById(R.id.password_settings_parent);
            // The panel parent is shown by applyPasswordSettings, while its inner container is
            // what toggleSettingsPanel slides in and out.
            passwordSettingsContainer = passwordSettingsParent.findViewById(R.id.password_settings_container);

            strengthBar = passwordSettingsParent.findViewById(R.id.password_strength);

            lengthSeekBar = passwordSettingsParent.findViewById(R.id.password_length_seekbar);
            lengthText = passwordSettingsParent.findViewById(R.id.password_length_text);

            lowercaseSwitch = passwordSettingsParent.findViewById(R.id.password_include_lowercase);
            uppercaseSwitch = passwordSettingsParent.findViewById(R.id.password_include_uppercase);
            specialSwitch = passwordSettingsParent.findViewById(R.id.password_include_special);
            numbersSwitch = passwordSettingsParent.findViewById(R.id.password_include_numbers);

            if (menuItemCallback != null) {
                // Attached once per holder rather than on each bind, and only in custom mode.
                inputText.addTextChangedListener(new ParentFieldWatcher());
            }
        }

        /**
         * Sets the field type of this field.
         *
         * @param fieldType the field type int (see Constants.FIELD_TYPE)
         */
        public void setFieldType(int fieldType) {
            // Stores the raw type int.
            this.fieldType = fieldType;
        }

        /**
         * Toggle the settings panel. It first checks if it's visible and if so - hides said
         * panel with an "slide out up" animation. If hidden, it will play the ~"slide in down" and
         * then show the panel.
         */
        public void toggleSettingsPanel() {
            // Opening makes the container visible at the start of the 200ms slide-in so the motion
            // can be seen. Closing hides it only when the slide-out ends.
            if (passwordSettingsContainer.getVisibility() == View.GONE) {
                YoYo.with(Techniques.SlideInDown).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        passwordSettingsContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(200).playOn(passwordSettingsContainer);
            } else {
                YoYo.with(Techniques.SlideOutUp).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        passwordSettingsContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).duration(200).playOn(passwordSettingsContainer);
            }
        }

        /**
         * Clears the tag for the settings on password generation. MUST be called whenever
         * any option has been changed.
         */
        public final void clearTags() {
            // Any one change event clears all five tags, not just the tag of the control that
            // fired.
            lengthSeekBar.setTag(null);
            lowercaseSwitch.setTag(null);
            uppercaseSwitch.setTag(null);
            specialSwitch.setTag(null);
            numbersSwitch.setTag(null);
        }

        /**
         * The menu button opens the popup. Every other wired button is forwarded with this row's
         * current adapter position.
         */
        @Override
        public void onClick(View v) {
            // Forward the click to the external click listener
            if (v.getId() == R.id.toggle_menu) {
                showToggleMenu(v);
            } else {
                clickListener.onViewClicked(v, getAdapterPosition(), this);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Read the tag before clearTags resets it; a set tag means the change was made in code
            boolean alertEvent = (compoundButton.getTag() == null);

            clearTags();

            if (alertEvent) {
                switchListener.onSwitchChanged(compoundButton, isChecked, getAdapterPosition(), this);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Read the tag before clearTags resets it; a set tag means the change was made in code
            boolean alertEvent = (seekBar.getTag() == null);

            clearTags();
            // The length label updates on every event, tagged or not, so it always follows the
            // bar.
            lengthText.setText(Integer.toString(progress));

            if (alertEvent) {
                seekBarListener.onSeekbarChanged(seekBar, progress, getAdapterPosition(), this);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        /**
         * With showPasswordBar true, each control is tagged so the change events fired below skip
         * the shared listeners; with false the tags are cleared. Listeners are attached after the
         * values are set, so on a holder's first call the setters fire nothing. Setting an
         * unchanged value fires no event.
         */
        public final void applyPasswordSettings(int length, boolean lowercase, boolean uppercase, boolean special, boolean numbers, boolean showPasswordBar) {
            // Tag the controls so the listeners ignore the changes made below; the tags are
            // cleared again on the first change event
            lengthSeekBar.setTag((showPasswordBar) ? new Object() : null);
            lowercaseSwitch.setTag((showPasswordBar) ? new Object() : null);
            uppercaseSwitch.setTag((showPasswordBar) ? new Object() : null);
            specialSwitch.setTag((showPasswordBar) ? new Object() : null);
            numbersSwitch.setTag((showPasswordBar) ? new Object() : null);

            // Render the password settings panel and apply the given settings to it
            passwordSettingsParent.setVisibility(View.VISIBLE);

            lengthSeekBar.setProgress(length);
            lowercaseSwitch.setChecked(lowercase);
            uppercaseSwitch.setChecked(uppercase);
            specialSwitch.setChecked(special);
            numbersSwitch.setChecked(numbers);

            lengthText.setText(Integer.toString(length));

            lengthSeekBar.setOnSeekBarChangeListener(this);
            numbersSwitch.setOnCheckedChangeListener(this);
            specialSwitch.setOnCheckedChangeListener(this);
            uppercaseSwitch.setOnCheckedChangeListener(this);
            lowercaseSwitch.setOnCheckedChangeListener(this);
        }

        /**
         * Inflates custom_field_menu on each tap; the item click goes to onMenuItemClick.
         */
        public final void showToggleMenu(View v) {
            PopupMenu menu = new PopupMenu(v.getContext(), v);

            menu.getMenuInflater().inflate(R.menu.custom_field_menu, menu.getMenu());
            menu.setOnMenuItemClickListener(this);
            menu.show();
        }

        /**
         * menuListener is set whenever toggle_menu is wired, and the popup opens only from that
         * button.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return this.menuListener.onMenuItemSelected(item, getAdapterPosition());
        }

        /**
         * The result goes to this row's current adapter position, so a row moved by an earlier
         * removal gets the date at its new index.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Constants.FIELD_TYPE.fieldTypeFromValue(fieldType);
            dateListener.onDateSelected(view, year, monthOfYear, dayOfMonth, getAdapterPosition());
        }

        /**
         * Same forwarding for the material picker, whose result goes to the overload that stores a
         * Date.
         */
        @Override
        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            Constants.FIELD_TYPE.fieldTypeFromValue(fieldType);
            dateListener.onDateSelected(view, year, monthOfYear, dayOfMonth, getAdapterPosition());
        }

        /**
         * Keeps the parent field's value in sync with the input text (custom mode only).
         */
        public class ParentFieldWatcher implements TextWatcher {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /**
             * Writes each change into the ParentField object held in parentFields, so the stored
             * value follows typing. This includes the setText made by bindFieldValue while
             * binding.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // We are only interested in taking action if we have an existing parent field
                // for this current field type item
                if (inputText.getTag() != null) {
                    // The current adapter position is used, since earlier removals shift it; during
                    // a bind it is not yet known and the position in the tag is used.
                    int position = getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION) {
                        position = (int) inputText.getTag();
                    }
                    // The position either comes from the adapter or falls back to the tagged bind
                    // position; with an entry for the fieldId, that ParentField's value is
                    // overwritten.
                    TypeField typeField = fields.get(position);

                    if (parentFields.containsKey(typeField.fieldId)) {
                        ParentField parent = parentFields.get(typeField.fieldId);
                        parent.value = s.toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        }
    }

    // END INNER CLASSES //
}

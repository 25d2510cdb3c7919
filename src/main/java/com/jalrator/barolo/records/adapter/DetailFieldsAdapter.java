/*
 * Shows a record's fields as RecyclerView rows and handles the actions on each row. Each value is
 * formatted by its field type: dates are localized, sensitive values are masked, and passwords get
 * a strength bar. onCreateViewHolder gives every row two anonymous listeners that share the
 * adapter's fields list, typesById lookup and record. onBindViewHolder and showFieldMenu decide
 * which controls and menu items a row gets. Actions copy to the clipboard, dial, email, open URLs
 * or apps, or start a login through launchLogin, which picks the URL and chooses between
 * BrowserActivity and the device browser. The isInBrowser, isReadOnly and isHidden flags, set once
 * in the constructor, gate menus, toggles and which Activity casts are made.
 */
package com.jalrator.barolo.records.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;
import com.jalrator.barolo.browser.BrowserActivity;
import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.records.activity.DetailViewActivity;
import com.jalrator.barolo.records.model.field.CustomRecordField;
import com.jalrator.barolo.records.model.field.ParentField;
import com.jalrator.barolo.records.model.field.RecordField;
import com.jalrator.barolo.securitycenter.model.LoginUrl;
import com.jalrator.barolo.settings.Constants;
import com.jalrator.barolo.settings.model.AppSettingModel;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.bubble.BubbleLayout;
import com.jalrator.barolo.util.helper.IMyViewHolderClicksV3;
import com.jalrator.barolo.util.helper.SizeHelper;
import com.jalrator.barolo.util.helper.widget.ReadMoreTextView;
import com.jalrator.barolo.util.helper.widget.TitleTextView;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.hockeyapp.android.metrics.MetricsManager;

/**
 * Rows come only from addField, so adapter positions are indexes into fields in insertion order.
 */
@SuppressWarnings("PrivateMemberAccessBetweenOuterAndInnerClass")
public class DetailFieldsAdapter extends RecyclerView.Adapter
{

    private static final String TAG = DetailFieldsAdapter.class.getSimpleName();

    /**
     * Holds one row's views and routes its clicks. The menu button shows the popup built in
     * showFieldMenu. The value text and the eye toggle both go to the IMyViewHolderClicksV3
     * listener. Popup item picks go to MenuActionListener with the holder's current adapter
     * position.
     */
    public static class FieldHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener
    {
        /**
         * Only read in the constructor, to choose text colors once for the life of the holder.
         */
        boolean isDarkTheme = false;
        public LinearLayout container;
        public TitleTextView titleView;
        public ReadMoreTextView valueView;
        public AppCompatImageView menuButton;
        AppCompatImageView toggleButton;
        /**
         * Stays null until showFieldMenu runs for this holder; onClick calls show() on it when the
         * menu button is tapped.
         */
        PopupMenu menu;
        ProgressBar strengthBar;
        /**
         * Taken after any dark-theme override, so binding can restore the row's normal color after
         * it was turned red for a protected value.
         */
        ColorStateList valueColors;
        /**
         * Receives popup menu picks and reports whether the pick was handled.
         */
        MenuActionListener menuListener;
        IMyViewHolderClicksV3 clickListener;

        FieldHolder(View itemView, boolean isDarkTheme, MenuActionListener menuListener,
                    IMyViewHolderClicksV3 clickListener)
        {
            super(itemView);

            this.isDarkTheme = isDarkTheme;
            this.menuListener = menuListener;
            this.clickListener = clickListener;

            container = (LinearLayout) itemView.findViewById(R.id.detail_field_container);
            titleView = (TitleTextView) itemView.findViewById(R.id.detail_field_title);
            strengthBar = (ProgressBar) itemView.findViewById(R.id.password_strength);
            // A max of 5 fits the zxcvbn score range 0 to 4 once updatePasswordStrength adds 1, so
            // a top score of 4 fills the bar and a score of 0 still shows one step.
            strengthBar.setMax(5);
            strengthBar.setProgress(0);
            // Starting tint only; every bind replaces the color filter through
            // updatePasswordStrength.
            strengthBar.getProgressDrawable().setColorFilter(
                    Color.parseColor("#FFFF0000"), PorterDuff.Mode.SRC_IN);
            valueView = (ReadMoreTextView) itemView.findViewById(R.id.detail_field_value);
            // The listener is attached to every row; onFieldClick decides per field whether a tap
            // copies, dials, toggles or starts a login.
            valueView.setOnClickListener(this); // always attached
            menuButton = (AppCompatImageView) itemView.findViewById(R.id.detail_field_menu);
            menuButton.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.SRC_IN);
            menuButton.setOnClickListener(this);
            toggleButton = (AppCompatImageView) itemView.findViewById(R.id.detail_field_toggle_password);
            toggleButton.setOnClickListener(this);

            // Light text on a dark background. The clickable color is the one ReadMoreTextView
            // uses for its own expand link.
            if (isDarkTheme)
            {
                valueView.setTextColor(Color.parseColor("#8AFFFFFF"));
                valueView.setColorClickableText(Color.parseColor("#FFCDE5FF"));
                titleView.setTextColor(Color.parseColor("#FFFFFFFF"));
            }
            // Snapshot of the default colors, used by onBindViewHolder to undo the red applied to
            // protected values when a holder is recycled.
            valueColors = valueView.getTextColors();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // Passes the live adapter position rather than the position captured at bind, so rows
            // inserted later by addField don't point the action at the wrong field.
            return menuListener.onMenuAction(item, getAdapterPosition(), FieldHolder.this);
        }

        @Override
        public void onClick(View v)
        {
            // Dispatch is by view id. The value view and the toggle reach the same callback, which
            // tells them apart with view.getId().
            int id = v.getId();

            if (id == R.id.detail_field_menu)
                menu.show();
            else if (id == R.id.detail_field_value)
                clickListener.onFieldClick(v, getAdapterPosition(), this);
            else if (id == R.id.detail_field_toggle_password)
                clickListener.onFieldClick(v, getAdapterPosition(), this);
        }

        /**
         * Lets the adapter handle menu actions with access to its fields, record and context while
         * the holder stays static.
         */
        interface MenuActionListener
        {
            boolean onMenuAction(MenuItem item, int position, FieldHolder holder);
        }

    }

    /**
     * Together with isHidden and isInBrowser, set only in the constructor. When none of the three
     * is true, the row is in full editable detail mode with popup menus.
     */
    boolean isReadOnly = false;
    boolean isHidden = false;
    boolean canAutoLogin = false;
    /**
     * Keyed by TypeField.fieldId; when two type fields share an id, the later one in the
     * constructor list wins.
     */
    HashMap<Integer, TypeField> typesById;
    ArrayList<ParentField> fields; // to keep ordering
    /**
     * Display format: short localized date for the app's chosen locale.
     */
    final DateFormat dateFormat;
    /**
     * The format in which date values are stored (month/day/four-digit year). Values are parsed
     * with this and then rendered with dateFormat.
     */
    final SimpleDateFormat storageDateFormat;
    /**
     * zxcvbn estimator, created once and reused for every password row on bind.
     */
    private Zxcvbn passwordChecker;
    private final Locale locale;
    Context context;
    boolean isInBrowser;
    /**
     * The dialog hosting this list when shown from the browser; dismissed after a login URL is
     * loaded there.
     */
    AlertDialog dialog;
    LocalRecord record;
    /**
     * The private "PREFS" file; openUrl writes RECORD_ID here when apps autofill is on.
     */
    private SharedPreferences preferences;
    /**
     * Set only when not in browser, not hidden and not read-only; launchLogin reads it under the
     * same condition, so it is never dereferenced while null.
     */
    DetailViewActivity detailActivity;
    /**
     * Taken from the first PopupMenu created and reused to inflate every later menu.
     */
    private MenuInflater menuInflater;

    /**
     * Builds the type lookup and stores the mode flags. Only in full editable mode is context cast
     * to DetailViewActivity, so the other modes may run under any Activity.
     */
    public DetailFieldsAdapter(Context context, AlertDialog dialog, List<TypeField> typeFields,
                               boolean isInBrowser, LocalRecord record,
                               boolean isReadOnly, boolean isHidden)
    {
        this.locale = AppSettingModel.getLocale();
        dateFormat = DateFormat.getDateInstance(
                DateFormat.SHORT, locale); // localized
        storageDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        passwordChecker = new Zxcvbn();
        this.context = context;
        fields = new ArrayList<>();
        typesById = new HashMap<>();
        this.isInBrowser = isInBrowser;
        this.record = record;
        this.dialog = dialog;
        for (TypeField field : typeFields)
        {
            typesById.put(field.fieldId, field);
        }
        this.isReadOnly = isReadOnly;
        this.isHidden = isHidden;
        preferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // Read once here; a change in account status takes effect only in a new adapter.
        canAutoLogin = Util.isPaidAccount();
        if( !isInBrowser && !isHidden && !isReadOnly)
        {
            this.detailActivity = (DetailViewActivity) context; // keep cached ref
        }
    }

    /**
     * Notifies with the new last index: adding a third field makes getItemCount() 3 and reports an
     * insert at position 2.
     */
    public final void addField(ParentField field)
    {
        fields.add(field);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Starts a view intent for the URL. When setupWebAutoLogin is set, it then either shows a
     * floating credentials bubble or stores the record id, depending on the apps autofill setting.
     */
    private void openUrl(LocalRecord record, String url, boolean setupWebAutoLogin)
    {
        // intent action view with url
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String prefixedUrl = (url.contains("http://") || url.contains("https://") ||
                        url.contains("ftp://")) ? url : "https://" + url;
        Uri uri = Uri.parse(prefixedUrl);
        intent.setData(uri);
        // If no app can handle the intent nothing happens: no browser starts and no bubble or
        // record id is set up.
        if(Util.isIntentHandled((Activity) context, intent))
        {
            context.startActivity(intent);
            // Without apps autofill, a floating bubble carries the record's credentials over the
            // opened browser. With autofill on, the record id is stored instead (the else branch).
            if(!AppSettingModel.isAppsAutoFill() && setupWebAutoLogin)
            {
                // setup web autologin
                // obtain value of username
                final String username = Util.getLocalLoginField(context, record,
                        Constants.LOGIN_FIELD_TYPE.USERNAME);
                final String password = Util.getLocalLoginField(context, record,
                        Constants.LOGIN_FIELD_TYPE.PASSWORD);
                String loginUrl = Util.getLocalLoginField(context, record,
                        Constants.LOGIN_FIELD_TYPE.URL);
                // setup credentials information
                final BubbleLayout layout = (BubbleLayout) LayoutInflater
                        .from(context).inflate(R.layout.web_login_bubble, null);
                // set the bubble image
                final AppCompatImageView icon = (AppCompatImageView) layout.findViewById(R
                        .id.web_login_icon);
                final LinearLayout container = (LinearLayout) layout.findViewById(R.id
                        .web_login_container);
                final LinearLayout dataContainer = (LinearLayout) layout.findViewById(R.id
                        .web_login_data_container);
                AppCompatTextView usernameView = (AppCompatTextView) layout.findViewById(R
                        .id.web_login_username);
                final AppCompatTextView passwordView = (AppCompatTextView) layout.findViewById(R
                        .id.web_login_password);
                usernameView.setText(username);
                // Only the placeholder is displayed; the real password lives in the copy button's
                // tag and in the reveal listener's closure.
                passwordView.setText("••••••••••");
                // setup copy to clipboard listeners
                AppCompatImageView copyUsernameButton = (AppCompatImageView) layout.findViewById
                        (R.id.copy_username);
                AppCompatImageView copyPasswordButton = (AppCompatImageView) layout.findViewById
                        (R.id.copy_password);
                // The tags hold the text to copy, so one listener serves both buttons. It tells
                // them apart by view id only to choose the toast wording.
                copyUsernameButton.setTag(username);
                copyPasswordButton.setTag(password);
                View.OnClickListener copyListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A null tag copies nothing and shows no toast.
                        if (v.getTag() != null)
                        {
                            ClipData clipData = ClipData.newPlainText("text", v.getTag().toString());
                            ClipboardManager clipboardManager = BaroloApplication.getInstance().getClipboardManager();
                            clipboardManager.setPrimaryClip(clipData);
                            Toast.makeText(context, (v.getId
                                    () == R.id.copy_username ? context
                                    .getString(R.string.username_str) : context.getString
                                    (R.string.password_str)) + " " + (context
                                    .getString(R.string.clipboard_msg)), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                };
                copyUsernameButton.setOnClickListener(copyListener);
                copyPasswordButton.setOnClickListener(copyListener);
                // Tapping the masked text shows the password for 3500 ms and then masks it again.
                // Taps while it is revealed are ignored by the placeholder check, so only one
                // restore timer runs at a time.
                passwordView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        final AppCompatTextView view = (AppCompatTextView) v;
                        if (!view.getText().toString().equals("••••••••••"))
                            return;
                        view.setText(password);
                        view.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                view.setText("••••••••••");
                            }

                        }, 3500);
                    }
                });
                layout.setOnBubbleClickListener(new BubbleLayout.OnBubbleClickListener()
                {
                    @Override
                    public void onBubbleClick(BubbleLayout bubble)
                    {
                        // Tapping the bubble shows or hides the credentials area.
                        View v = bubble.findViewById(R.id.web_login_data_container);
                        if (v != null)
                        {
                            if (v.getVisibility() == View.GONE)
                                v.setVisibility(View.VISIBLE);
                            else
                                v.setVisibility(View.GONE);
                        }
                    }
                });
                // Before the bubble handles a touch, its children are mirrored according to which
                // half of the screen the bubble's center is on. For example, a 200 px wide bubble
                // at x = 100 on a 1080 px screen has its center at 200, which is less than 540, so
                // the left-half branch runs.
                layout.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        int[] location = new int[2];
                        layout.getLocationOnScreen(location);
                        if (location[0] + (layout.getWidth() / 2) < Util.getScreenWidth(((Activity)
                                context)) / 2)
                        {
                            // On the left half, if the data container is the first child, all of
                            // container's children are reversed. The data views are also reversed
                            // unless the icon is already first among them.
                            if (container.getChildAt(0).getId() == R.id.web_login_data_container)
                            {
                                List<View> views = new ArrayList<>();
                                for (int i = 0; i < container.getChildCount(); i++)
                                    views.add(container.getChildAt(i));
                                container.removeAllViews();
                                for (int i = views.size() - 1; i >= 0; i--)
                                    container.addView(views.get(i));

                                if (dataContainer.getChildAt(0).getId() != R.id.web_login_icon)
                                {
                                    // reverse data views too
                                    List<View> viewsInner = new ArrayList<>();
                                    for (int i = 0; i < dataContainer.getChildCount(); i++)
                                        viewsInner.add(dataContainer.getChildAt(i));
                                    dataContainer.removeAllViews();
                                    for (int i = viewsInner.size() - 1; i >= 0; i--)
                                        dataContainer.addView(viewsInner.get(i));
                                }
                            }
                        }
                        else
                        {
                            // On the right half, the mirror image: children are reversed when the
                            // data container is second, and the data views are reversed when the
                            // icon is first.
                            if (container.getChildAt(1).getId() == R.id.web_login_data_container)
                            {
                                List<View> views = new ArrayList<>();
                                for (int i = 0; i < container.getChildCount(); i++)
                                    views.add(container.getChildAt(i));
                                container.removeAllViews();
                                for (int i = views.size() - 1; i >= 0; i--)
                                    container.addView(views.get(i));

                                if (dataContainer.getChildAt(0).getId() == R.id.web_login_icon)
                                {
                                    // reverse data views too
                                    List<View> viewsInner = new ArrayList<>();
                                    for (int i = 0; i < dataContainer.getChildCount(); i++)
                                        viewsInner.add(dataContainer.getChildAt(i));
                                    dataContainer.removeAllViews();
                                    for (int i = viewsInner.size() - 1; i >= 0; i--)
                                        dataContainer.addView(viewsInner.get(i));
                                }
                            }
                        }
                        // After rearranging, the event is handed to the bubble's own onTouchEvent,
                        // so its normal touch handling still runs.
                        return layout.onTouchEvent(event);
                    }
                });
                // A 24 dp favicon. Without a stored favicon file for the login URL, a default
                // globe background is used.
                int iconSize = SizeHelper.dpToPx(24, context);
                String favIconPath = Util.getFavIconPath(loginUrl, context);
                if (favIconPath == null)
                {
                    icon.setBackgroundResource(R.drawable.default_earth);
                }
                else
                {
                    Picasso.with(context).load(new File(favIconPath))
                            .resize(iconSize, iconSize)
                            .into(icon, null);
                }
                // Added at half the screen height minus 64 dp. On a 1920 px tall screen at density
                // 3 that is 960 - 192 = 768 px.
                layout.setShouldStickToWall(true);
                BaroloApplication.getInstance()
                        .bubblesManager
                        .addBubble(layout, Util.getScreenHeight(((Activity) context)) / 2 - SizeHelper.dpToPx(64, context));
                Toast.makeText(context, context
                        .getString(R.string.floating_bubble_password_hint), Toast.LENGTH_SHORT)
                        .show();
            }
            else if(AppSettingModel.isAppsAutoFill() && setupWebAutoLogin)
            {
                // With apps autofill on, no bubble is shown; only the record id is saved under
                // RECORD_ID.
                preferences.edit().putInt("RECORD_ID", record.getItemId()).apply();
            }
        }
    }

    /**
     * Opens the value in BrowserActivity only for typeId 17 with fieldId 1; any other field,
     * including custom fields passed as -1, does nothing.
     */
    private void openInBrowser(LocalRecord record, int fieldId, String resolvedValue)
    {
        // The bitwise & of two 0/1 values is 1 only when both tests hold: typeId 17 and fieldId 1
        // give 1 & 1 = 1, anything else gives 0.
        boolean isUserNameAction = (
                (record.getTypeId() == 17 ? 1 : 0) &
                 (fieldId == 1 ? 1 : 0)) !=0;
        if(isUserNameAction && resolvedValue != null)
        {
            Activity activity = (Activity) context;
            Intent intent = new Intent(context, BrowserActivity.class);
            intent.putExtra("OPEN_BROWSER_URL", resolvedValue);
            intent.putExtra("OPEN_BROWSER_RECORDID", record.getItemId());
            // SINGLE_TOP reuses a BrowserActivity already at the top of the stack instead of
            // stacking a new one. The result comes back to the hosting Activity under request code
            // 140.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivityForResult(intent, 140);
        }
    }

    /**
     * Resolves the URL to open, then dispatches on loginAssist. The record's LOGIN_URL field
     * overrides the passed value. In editable detail mode, a non-empty form URL registered for
     * that URL's domain overrides it again.
     */
    private void launchLogin(Constants.LOGIN_ASSIST loginAssist, final LocalRecord record,
                             final int fieldId, String resolvedValue)
    {
        String loginUrl = Util.getLocalLoginField(context, record, Constants.LOGIN_FIELD_TYPE.LOGIN_URL);
        if(loginUrl != null)
            resolvedValue = loginUrl;

        if( !isInBrowser && !isHidden && !isReadOnly )
        {
            // use the login url registered for the domain, if any
            DetailViewActivity activity = detailActivity;
            String domain = Util.getDomain(resolvedValue);
            LoginUrl registeredLogin;
            String registeredUrl;
            // The empty-map check skips the lookup. A missing domain or a null or empty formUrl
            // leaves the URL as resolved so far.
            if( activity.loginUrls.size() > 0 &&
                    (registeredLogin = activity.loginUrls.get(domain)) != null )
            {
                registeredUrl = registeredLogin.formUrl;
            }
            else
            {
                registeredUrl = null;
            }
            if( registeredUrl != null && !registeredUrl.equals("") )
                resolvedValue = registeredUrl;
        }

        // A final copy so the dialog's anonymous listeners can capture the resolved URL.
        final String finalResolvedValue = resolvedValue;
        switch (loginAssist)
        {
            case BROWSER:
                openInBrowser(record, fieldId, finalResolvedValue);
                return;
            case PROMPT:
                // Lets the user choose: one listener opens the built-in BrowserActivity, the other
                // opens the device browser with auto-login setup.
                Util.createAlertDialog(context, null,
                        context.getString(R.string.prompt_browser_content),
                        context.getString(R.string.app_code_name),
                        context.getString(R.string.device_browser_str),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                // open in the built-in browser
                                openInBrowser(record, fieldId,
                                        finalResolvedValue);
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                // open in the device browser
                                openUrl(record, finalResolvedValue, true);
                            }
                        }, false, false).show();
                return;
            case DEFAULT_BROWSER:
                // Device browser with the bubble or autofill setup.
                openUrl(record, finalResolvedValue, true);
                return;
            // Device browser without any auto-login setup. Any other assist value does nothing.
            case DEFAULT_BROWSER_NONE:
                openUrl(record, finalResolvedValue, false);
                break;
            default:
                break;
        }
    }

    /**
     * Launches the record's app if installed. Otherwise it opens the store: the details page when
     * the record has a package name, a search for the value when it doesn't. The store intent
     * starts only if something handles it.
     */
    private void openOrInstallApp(String value)
    {
        String packageName = record.getPackageName();
        if( Util.isPackageInstalled( context, packageName ) )
        {
            // already installed so open
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage( packageName );
            context.startActivity( launchIntent );
            return;
        }
        // not installed so take to google store
        String searchUrl = "market://search?q=" + value + "&c=apps";
        String finalUrl = searchUrl;
        if( packageName != null )
        {
            finalUrl = "market://details?id=" + packageName;
        }
        Intent url = new Intent( Intent.ACTION_VIEW, Uri.parse( finalUrl ) );
        if(Util.isIntentHandled((Activity) context, url))
            context.startActivity( url );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // Every holder comes from onCreateViewHolder, so the cast always succeeds.
        FieldHolder holder = (FieldHolder) viewHolder;
        ParentField field = fields.get(position);
        String value = field.value;

        // Global setting, read on every bind, so a change shows up as soon as rows rebind.
        boolean hideSensitive = AppSettingModel.getHideSensitiveData();
        if( !isHidden )
        {
            // Reset for recycled holders; both branches below set the toggle again once the field
            // type is known.
            holder.toggleButton.setVisibility(View.GONE);
        }
        // Anything that is not a RecordField is treated as a CustomRecordField; any other
        // ParentField subclass would throw on the cast.
        if(field instanceof RecordField)
        {
            RecordField recordField                  = (RecordField) field;
            TypeField   associatedTypeDesc           = typesById.get(recordField.fieldId);
            // Without a type description there is no title or type, so the row's views are left as
            // they were and nothing is set.
            if(associatedTypeDesc == null)
            {
                return;
            }
            else
            {
                // This one field of a typeId 17 record gets no visible row. Every other row is set
                // visible explicitly, because a recycled holder may have been hidden.
                if( record.getTypeId() == 17 && associatedTypeDesc.fieldId == 5 )
                {
                    holder.container.setVisibility( View.GONE );
                }
                else
                {
                    holder.container.setVisibility( View.VISIBLE );
                }
            }

            Constants.FIELD_TYPE fieldType = Constants.FIELD_TYPE
                    .fieldTypeFromValue(associatedTypeDesc.type);
            updatePasswordStrength( fieldType, holder.strengthBar, value );

            // Only hidden and read-only views get the eye toggle and red text for passwords and
            // sensitive numbers; credit cards never get the toggle here.
            if( (fieldType == Constants.FIELD_TYPE.Password ||
                 fieldType == Constants.FIELD_TYPE.SensitiveNumber) &&
                 (isHidden || isReadOnly))
            {
                holder.toggleButton.setVisibility(View.VISIBLE);
                holder.valueView
                        .setTextColor(context.getResources().getColor(R.color.redColor));
            }
            else
            {
                holder.toggleButton.setVisibility(View.GONE);
                holder.valueView.setTextColor(holder.valueColors);
            }
            // Credit cards count as sensitive for masking and menus even though they get no
            // toggle.
            boolean isSensitive = fieldType == Constants.FIELD_TYPE.Password ||
                    fieldType == Constants.FIELD_TYPE.SensitiveNumber ||
                    fieldType == Constants.FIELD_TYPE.CreditCard;
            // Popup menus exist only in full editable mode; in every other mode the menu button is
            // hidden.
            if( !isInBrowser && !isReadOnly && !isHidden)
            {
                showFieldMenu(holder, fieldType, isSensitive, hideSensitive, recordField.fieldId );
            }
            else
            {
                holder.menuButton.setVisibility( View.GONE );
            }

            String title = associatedTypeDesc.name;

            if(title != null)
            {
                holder.titleView.setText(title);

                // Masking: a card value longer than 4 characters shows XXXX XXXX XXXX and its last
                // four characters, so a 16-digit number ends with its final four digits. Four
                // characters or fewer are shown as is. Other sensitive types show a fixed dot
                // string.
                if(isSensitive && hideSensitive)
                {
                    if (fieldType == Constants.FIELD_TYPE.CreditCard)
                    {
                        if (value.length() > 4)
                        {
                            holder.valueView.setText(String.format("XXXX XXXX XXXX %1s", value.substring(value.length() - 4)));
                        }
                        else
                        {
                            holder.valueView.setText(value);
                        }
                    }
                    else
                    {
                        holder.valueView.setText("••••••••••");
                    }
                }
                else
                {
                    // skip first char
                    if((fieldType == Constants.FIELD_TYPE.Date ||
                            fieldType == Constants.FIELD_TYPE.YearMonth) && value.startsWith("!"))
                    {
                        value = value.substring(1);
                    }
                    if( fieldType == Constants.FIELD_TYPE.Date)
                    {
                        try
                        {
                            // Stored month/day/year is reformatted to the short localized form. If
                            // parsing fails, the stripped raw text is shown instead of failing the
                            // bind.
                            Date storedDate = storageDateFormat.parse( value );
                            holder.valueView.setText( dateFormat.format( storedDate ));
                        }
                        catch( ParseException e )
                        {
                            e.printStackTrace();
                            holder.valueView.setText(value);
                        }
                    }
                    else
                    {
                        holder.valueView.setText(value);
                    }
                }
            }

        }
        else
        {
            // Mirrors the RecordField branch, except that custom fields are never hidden, get no
            // date formatting and reach the menu with fieldId -1.
            CustomRecordField customRecordField = (CustomRecordField) field;
            Constants.FIELD_TYPE fieldType =
                    Constants.FIELD_TYPE.fieldTypeFromValue(customRecordField.type);
            updatePasswordStrength( fieldType, holder.strengthBar, value );

            if( (fieldType == Constants.FIELD_TYPE.Password ||
                 fieldType == Constants.FIELD_TYPE.SensitiveNumber) &&
                 (isHidden || isReadOnly))
            {
                holder.toggleButton.setVisibility(View.VISIBLE);
                holder.valueView
                        .setTextColor(context.getResources().getColor(R.color.redColor));
            }
            else
            {
                holder.toggleButton.setVisibility(View.GONE);
                holder.valueView.setTextColor(holder.valueColors);
            }
            boolean isSensitive = fieldType == Constants.FIELD_TYPE.Password ||
                    fieldType == Constants.FIELD_TYPE.SensitiveNumber ||
                    fieldType == Constants.FIELD_TYPE.CreditCard;
            if(!isInBrowser && !isReadOnly && !isHidden)
            {
                // -1 never matches the install-app field id 5000, so custom fields never get the
                // install/open-app item.
                showFieldMenu(holder, fieldType, isSensitive, hideSensitive, -1);
            }
            else
            {
                holder.menuButton.setVisibility( View.GONE );
            }

            String title = customRecordField.name;

            if( title != null )
            {
                holder.titleView.setText(title);

                if( isSensitive && hideSensitive)
                {
                    if (fieldType == Constants.FIELD_TYPE.CreditCard)
                    {
                        if (value.length() > 4)
                        {
                            holder.valueView.setText(String.format("XXXX XXXX XXXX %1s", value.substring(value.length() - 4)));
                        }
                        else
                        {
                            holder.valueView.setText(value);
                        }
                    }
                    else
                    {
                        holder.valueView.setText("••••••••••");
                    }
                } else
                {
                    holder.valueView.setText(value);
                }
            }
        }
        // Re-applied on every bind so the icon tint doesn't depend on the holder's history.
        holder.menuButton.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the strength bar for a field. Only Password fields show it, with progress of score + 1.
     * Every other type hides the bar and resets it to 0.
     */
    private void updatePasswordStrength(Constants.FIELD_TYPE fieldType, ProgressBar progressBar,
                                        String value)
    {
        int strength = 0;
        // A null value or bar returns early and leaves the bar as the previous binding left it.
        if(value == null || progressBar == null)
        {
            return;
        }
        if( fieldType == Constants.FIELD_TYPE.Password )
        {
            // For example, a score of 2 sets progress 3 of 5 and a yellow tint.
            Strength measure = passwordChecker.measure( value );
            strength = measure.getScore();
            // score is 0 to 4 and the bar's max is 5, so add 1
            progressBar.setProgress(  strength + 1 );
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setProgress(0);
            progressBar.setVisibility( View.GONE );
        }
        Drawable progressDrawable = progressBar.getProgressDrawable();

        int pwdColor;

        // strength stays 0 for non-password types, so the hidden bar is tinted red. The default
        // case only covers scores outside 0 to 4.
        switch( strength )
        {
            case 0:
                pwdColor = context.getResources().getColor(R.color.redColor);
                break;

            case 1:
                pwdColor = context.getResources().getColor(R.color.orangeColor);
                break;

            case 2:
                pwdColor = context.getResources().getColor(R.color.yellowColor);
                break;

            case 3:
                pwdColor = context.getResources().getColor(R.color.darkGreenColor);
                break;

            case 4:
                pwdColor = context.getResources().getColor(R.color.greenColor);
                break;

            default:
                pwdColor = context.getResources().getColor(R.color.redColor);
        }

        progressDrawable.setColorFilter(pwdColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds a fresh popup for the row on every bind from the full menu resource, then removes the
     * items that don't apply to the field type. The result is stored on the holder for its menu
     * button.
     */
    private void showFieldMenu(FieldHolder holder, Constants.FIELD_TYPE fieldType,
                               boolean isSensitive, boolean hideSensitive, int fieldId)
    {
        PopupMenu menu = new PopupMenu(context, holder.menuButton);
        if(menuInflater == null)
        {
            menuInflater = menu.getMenuInflater();
        }
        menuInflater.inflate( R.menu.detail_fields_menu, menu.getMenu() );
        Menu menuItems = menu.getMenu();
        holder.menuButton.setVisibility( View.VISIBLE );
        boolean actionNeeded;
        // Copy is never removed, so every menu keeps it. The other items are kept only by the
        // types that use them.
        switch (fieldType)
        {
            // Phone numbers keep copy and call, plus the toggle when sensitive.
            case PhoneNumber:
            {
                menuItems.removeItem(R.id.action_auto_login);
                menuItems.removeItem(R.id.action_install_app);
                menuItems.removeItem(R.id.action_open_browser);
                menuItems.removeItem(R.id.action_send_email);
                if (!isSensitive)
                {
                    menuItems.removeItem(R.id.action_toggle_password);
                }
                break;
            }

            // URLs keep copy and open-in-browser. Auto-login is added only for accounts where
            // canAutoLogin is true.
            case URL:
            {
                if( !canAutoLogin )
                {
                    menuItems.removeItem( R.id.action_auto_login );
                }
                menuItems.removeItem(R.id.action_send_email);
                menuItems.removeItem(R.id.action_install_app);
                menuItems.removeItem(R.id.action_phone_call);
                if (!isSensitive)
                {
                    menuItems.removeItem(R.id.action_toggle_password);
                }
                break;
            }

            // Emails keep copy and send-email.
            case Email:
            {
                menuItems.removeItem(R.id.action_auto_login);
                menuItems.removeItem(R.id.action_install_app);
                menuItems.removeItem(R.id.action_open_browser);
                menuItems.removeItem(R.id.action_phone_call);
                if (!isSensitive)
                {
                    menuItems.removeItem(R.id.action_toggle_password);
                }
                break;
            }

            // Passwords keep only copy and the toggle. When values are shown unmasked, the toggle
            // starts as conceal, because the toggle handler decides by comparing its title with
            // reveal_str.
            case Password:
            {
                menuItems.removeItem(R.id.action_auto_login);
                menuItems.removeItem(R.id.action_install_app);
                menuItems.removeItem(R.id.action_open_browser);
                menuItems.removeItem(R.id.action_send_email);
                menuItems.removeItem(R.id.action_phone_call);
                if (!hideSensitive)
                {
                    menuItems.findItem(R.id.action_toggle_password).setTitle(R.string.conceal_str);
                }
                break;
            }

            default:
            {
                // For typeId 17 with fieldId 5000, actionNeeded ends up true when the row offers
                // to open or install the app. That item then becomes the only action besides copy.
                actionNeeded = false;
                if( record.getTypeId() == 17 && fieldId == 5000 )
                {
                    Intent testIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=google"));
                    // Install stays available only when a package name is known, the app is not
                    // installed, and a store handler exists (the else branch). Otherwise the item
                    // is either removed or renamed to open the installed app.
                    if( record.getPackageName() == null ||
                            Util.isPackageInstalled(context,
                                    record.getPackageName()) ||
                            !Util.isIntentHandled((Activity) context, testIntent))
                    {
                        if( !Util.isPackageInstalled(context, record.getPackageName()))
                        {
                            menuItems.removeItem(R.id.action_install_app);
                        }
                        else
                        {
                            // installed, so offer to open it
                            menuItems.findItem(R.id.action_install_app)
                                    .setTitle(R.string.action_open_app);
                            actionNeeded = true;
                        }
                    }
                    else
                    {
                        actionNeeded = true;
                    }
                    if( actionNeeded )
                    {
                        menuItems.removeItem(R.id.action_auto_login);
                        menuItems.removeItem(R.id.action_open_browser);
                        menuItems.removeItem(R.id.action_send_email);
                        menuItems.removeItem(R.id.action_phone_call);
                        menuItems.removeItem(R.id.action_toggle_password);
                    }
                }
                else
                {
                    // Install/open-app applies only to that one field; every other default-type
                    // field loses it.
                    menuItems.removeItem(R.id.action_install_app);
                }
                // Sensitive default fields keep just copy and the toggle. The break leaves the
                // menu button visible.
                if (isSensitive)
                {
                    menuItems.removeItem(R.id.action_auto_login);
                    menuItems.removeItem(R.id.action_open_browser);
                    menuItems.removeItem(R.id.action_send_email);
                    menuItems.removeItem(R.id.action_phone_call);
                    if (!hideSensitive)
                    {
                        menuItems.findItem(R.id.action_toggle_password)
                                .setTitle(R.string.conceal_str);
                    }
                    break;
                }

                // A non-sensitive field with no app action keeps its menu object but loses the
                // button, and the value gets the theme's selectable background to show that
                // tapping it is the row's action.
                if( !actionNeeded )
                {
                    // no action needed
                    holder.menuButton.setVisibility( View.GONE );
                    TypedValue outValue = new TypedValue();
                    Resources.Theme currentTheme = context.getTheme();
                    currentTheme.resolveAttribute(android.R.attr.selectableItemBackground,
                            outValue, true);
                    holder.valueView.setBackgroundResource(outValue.resourceId);
                }
                break;
            }
        }
        holder.menu = menu;
        // The holder is the click listener and forwards picks to the adapter's MenuActionListener.
        holder.menu.setOnMenuItemClickListener( holder );
    }

    @Override
    public int getItemCount()
    {
        return fields.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View layout = LayoutInflater.from( parent.getContext() ).inflate(R.layout
                .detail_field_layout, parent, false );
        // Both anonymous listeners close over the adapter's fields, typesById, record and context,
        // so they act on the adapter's current state at tap time, not at creation.
        return new FieldHolder( layout, isReadOnly, new FieldHolder.MenuActionListener()
        {
            @Override
            public boolean onMenuAction( MenuItem menuItem, int position, FieldHolder holder )
            {

                // Every menu pick triggers a record sync and a backup schedule before the action
                // is known, even for picks that do nothing.
                Util.syncRecordAsync(record);
                Util.scheduleBackup(context, false);

                int action = menuItem.getItemId();

                ParentField field = fields.get( position );

                // A null entry is treated as handled without running any action.
                if(field == null)
                {
                    return true;
                }

                String value = field.value;

                // Stays -1 for custom fields, which openInBrowser and the typeId 17 checks never
                // match.
                int itemFieldId = -1;

                String itemFieldName;

                Constants.FIELD_TYPE fieldType;

                if(field instanceof RecordField)
                {
                    RecordField recordField        = (RecordField) field;
                    itemFieldId = recordField.fieldId;
                    TypeField associatedTypeDesc   = typesById.get( recordField.fieldId );

                    itemFieldName = associatedTypeDesc.name;

                    fieldType   = Constants.FIELD_TYPE
                            .fieldTypeFromValue(associatedTypeDesc.type);
                }
                else
                {
                    CustomRecordField customRecordField   = (CustomRecordField) field;
                    itemFieldName = customRecordField.name;
                    fieldType     = Constants.FIELD_TYPE
                            .fieldTypeFromValue(customRecordField.type);

                }

                switch( action )
                {

                    // The login assist mode comes from settings, and launchLogin resolves the URL
                    // from the record before opening.
                    case R.id.action_auto_login:
                    {
                        MetricsManager.trackEvent("DetailAutoLoginAction");
                        Constants.LOGIN_ASSIST loginAssist = Util.getLoginAssist( AppSettingModel
                                .getBrowserLoginAssist() );
                        launchLogin(loginAssist, record, itemFieldId, value);
                        break;
                    }

                    case R.id.action_copy_clipboard:
                    {
                        String clipLabel = "text";
                        // Dates are copied in the displayed localized form. If parsing fails, the
                        // stored text is copied unchanged.
                        if( fieldType == Constants.FIELD_TYPE.Date)
                        {
                            try
                            {
                                Date storedDate = storageDateFormat.parse( value );
                                value = dateFormat.format( storedDate );
                            }
                            catch( ParseException e )
                            {
                                e.printStackTrace();
                            }
                        }
                        MetricsManager.trackEvent("DetailCopyPasteAction");
                        ClipData clipData = ClipData.newPlainText( clipLabel, value );
                        ClipboardManager clipboardManager = BaroloApplication.getInstance().getClipboardManager();
                        clipboardManager.setPrimaryClip( clipData );
                        // clipboard_msg is a format string that takes the field name.
                        if(itemFieldName != null)
                            Toast.makeText(context, String.format(context.getString(R.string.clipboard_msg), itemFieldName), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // Same rules as openOrInstallApp: launch if installed, otherwise the store
                    // details page or a store search.
                    case R.id.action_install_app:
                    {
                        MetricsManager.trackEvent("DetailOpenInstallAppAction");
                        // open app if installed or play store otherwise
                        String packageName = record.getPackageName();
                        if( Util.isPackageInstalled( context, packageName ) )
                        {
                            // already installed so open
                            Intent launchIntent = context.getPackageManager()
                                    .getLaunchIntentForPackage( packageName );
                            context.startActivity( launchIntent );
                        }
                        else
                        {
                            // not installed so take to google store
                            String searchUrl = "market://search?q=" + value + "&c=apps";
                            String finalUrl = searchUrl;
                            if( packageName != null )
                            {
                                finalUrl = "market://details?id=" + packageName;
                            }
                            Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                            if(Util.isIntentHandled((Activity) context, url))
                                context.startActivity(url);
                        }
                        break;
                    }

                    case R.id.action_open_browser:
                    {
                        MetricsManager.trackEvent("DetailOpenBrowserAction");
                        // Plain open with no credentials bubble or autofill setup.
                        openUrl(record, value, false);
                        break;
                    }

                    case R.id.action_phone_call:
                    {
                        MetricsManager.trackEvent("DetailPhoneCallAction");
                        // ACTION_DIAL only fills in the number in the dialer; the user still
                        // places the call.
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                        phoneIntent.setData(Uri.parse("tel:" + value));
                        // A context that isn't an Activity, or a device with no dialer, gets an
                        // error toast instead.
                        if( context instanceof Activity && Util.isIntentHandled((Activity)context, phoneIntent ))
                        {
                            context.startActivity(phoneIntent);
                        }
                        else
                        {
                            Toast.makeText(context, R.string.err_phone_call, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    }

                    case R.id.action_send_email:
                    {
                        MetricsManager.trackEvent("DetailSendEmailAction");
                        Intent emailIntent = new Intent( Intent.ACTION_SENDTO, Uri
                                .parse("mailto:" + value));
                        // Wrapped in a chooser so the user picks the mail app each time; nothing
                        // happens if no app handles mailto.
                        if(Util.isIntentHandled((Activity) context, emailIntent))
                            context.startActivity( Intent.createChooser( emailIntent, context
                                .getString(R.string.send_email_str) ) );
                        break;
                    }

                    case R.id.action_toggle_password:
                    {
                        MetricsManager.trackEvent("DetailTogglePasswordAction");
                        // The state comes from the item's title, not from the displayed text. The
                        // menu is rebuilt on each bind, so the title resets with it.
                        CharSequence menuTitle = menuItem.getTitle();
                        String actionReveal = context.getString(R.string.reveal_str);
                        if( menuTitle.equals(actionReveal))
                        {
                            // show the full value
                            String newValue = value;
                            if (fieldType == Constants.FIELD_TYPE.CreditCard)
                            {
                                // Revealed card numbers go through Util.formatCardNumber; other
                                // types show the raw value.
                                newValue = Util.formatCardNumber(newValue);
                            }
                            Util.setTextWithFlip(holder.valueView, newValue);
                            String actionHide = context.getString(R.string.conceal_str);
                            menuItem.setTitle(actionHide);
                        }
                        else
                        {
                            String newValue = "••••••••••";
                            if (fieldType == Constants.FIELD_TYPE.CreditCard)
                            {
                                // Masking again follows the bind rules: a card longer than 4
                                // characters shows its last four, and everything else, including
                                // short cards, shows the dot string.
                                if (value.length() > 4)
                                {
                                    newValue = String.format("XXXX XXXX XXXX %1s", value.substring(value.length() - 4));
                                }
                            }
                            Util.setTextWithFlip( holder.valueView, newValue);
                            menuItem.setTitle(actionReveal);
                        }

                        break;
                    }

                    default:
                        break;
                }
                // Every pick counts as consumed, including ids with no case.
                return true;
            }
        }, new IMyViewHolderClicksV3()
        {
            // Handles taps on a row's value or eye toggle. The toggle switches between masked and
            // raw text. Web-login fields of typeId 17 start logins or apps. Phone numbers dial.
            // Everything else is copied, and inside the browser the value is also injected into
            // the page.
            @Override
            public void onFieldClick(View view, int position, FieldHolder holder)
            {
                // hide or show value of field
                ParentField field = fields.get( position );
                String value = field.value;

                // As with menu picks, every tap syncs the record and schedules a backup first.
                Util.syncRecordAsync(record);
                Util.scheduleBackup(context, false);

                int itemFieldId = -1;
                String itemFieldName;

                if( field instanceof RecordField )
                {
                    RecordField recordField = (RecordField) field;
                    TypeField typeField = typesById.get( recordField.fieldId );
                    itemFieldName = typeField.name;
                    itemFieldId = recordField.fieldId;
                }
                else
                {
                    itemFieldName = ((CustomRecordField) field).name;
                }

                // The toggle is driven by the displayed text. Revealing shows the raw value with
                // no card formatting and swaps the eye icon.
                if( view.getId() == R.id.detail_field_toggle_password )
                {
                    if (holder.valueView.getText().toString().equals("••••••••••"))
                    {
                        holder.valueView.setText( value );
                        holder.toggleButton.setImageResource(R.drawable.eye_off);
                    }
                    else
                    {
                        holder.valueView.setText( "••••••••••" );
                        holder.toggleButton.setImageResource(R.drawable.eye);
                    }
                }
                else
                {
                    // web login records open the login page or the app instead of copying
                    if( record.getTypeId() == 17 && (itemFieldId == 1 || itemFieldId == 5000) )
                    {
                        // web login
                        String userData = record.getEncryptedData();
                        // The form URL is read from the record's decrypted data, not from the
                        // adapter's field list.
                        userData = LocalRecord.RecordUtil.decrypt(userData, Util.getHeuristicsPrefix(context));
                        List<RecordField> recordFields = LocalRecord.RecordUtil
                                .parseRecordFields(userData);
                        String formUrl = null;
                        // The loop doesn't stop early, so the last non-empty field 5001 wins.
                        // Without one, the tapped value is used.
                        for( RecordField fieldI : recordFields )
                        {
                            if( fieldI.fieldId == 5001 )
                            {
                                if(fieldI.value != null && fieldI.value.length() > 0)
                                {
                                    formUrl = fieldI.value;
                                }
                            }
                        }
                        if(formUrl == null)
                            formUrl = value;

                        // Without auto-login, field 1 opens the device browser with no credentials
                        // setup and field 5000 opens or installs the app.
                        if(!canAutoLogin)
                        {
                            if( itemFieldId == 1 )
                            {
                                launchLogin(Constants.LOGIN_ASSIST.DEFAULT_BROWSER_NONE, record,
                                        itemFieldId, formUrl);
                                return;
                            }
                            openOrInstallApp(value);
                            return;
                        }

                        // Inside the browser, only field 1 does anything: it loads the URL for
                        // this record and closes the dialog. Field 5000 falls through to the
                        // return with no action.
                        if (isInBrowser)
                        {
                            if (itemFieldId == 1 &&
                                    context instanceof BrowserActivity)
                            {
                                MetricsManager.trackEvent("BrowserDataInsertTapped");
                                BrowserActivity browserActivity = (BrowserActivity)
                                        context;
                                browserActivity.loadLoginUrl(formUrl, record.getItemId());
                                dialog.dismiss();
                                return;
                            }
                        }
                        else
                        {
                            // In the app, field 1 follows the login assist setting; any other
                            // field here (5000) opens or installs the app.
                            if( itemFieldId == 1 )
                            {
                                Constants.LOGIN_ASSIST loginAssist = Util.getLoginAssist(
                                        AppSettingModel
                                                .getBrowserLoginAssist());
                                launchLogin(loginAssist, record, itemFieldId, formUrl);
                                return;
                            }
                            openOrInstallApp(value);
                        }
                        return;
                    }

                    // Resolves the raw type: from typesById for record fields, from the custom
                    // field itself otherwise, else -1. Custom fields look up -1, which matches
                    // only a TypeField with that id.
                    int fieldType;

                    if( typesById.containsKey( itemFieldId ) )
                    {
                        fieldType = typesById.get(itemFieldId).type;
                    }
                    else if( field instanceof CustomRecordField )
                    {
                        CustomRecordField customRecordField = (CustomRecordField) field;
                        fieldType     = customRecordField.type;
                    }
                    else
                    {
                        fieldType = -1;
                    }

                    // Phone numbers dial on tap instead of copying, with the same error toast as
                    // the menu action.
                    if( fieldType != -1 && fieldType == Constants.FIELD_TYPE.PhoneNumber.value )
                    {
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                        phoneIntent.setData(Uri.parse("tel:" + value));
                        if( context instanceof Activity && Util.isIntentHandled((Activity)context, phoneIntent ))
                        {
                            context.startActivity(phoneIntent);
                        }
                        else
                        {
                            Toast.makeText(context, R.string.err_phone_call, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        return;
                    }

                    // A record field whose type has a null name is not copied at all.
                    if(itemFieldName != null)
                    {
                        String clipLabel = "text";
                        ClipData clipData = ClipData.newPlainText( clipLabel, value );
                        ClipboardManager clipboardManager = BaroloApplication.getInstance()
                                .getClipboardManager();
                        clipboardManager.setPrimaryClip( clipData );

                        // Inside the browser, the copied value is also inserted into the current
                        // page and the navigation dropdown is closed. Empty values are copied but
                        // not injected.
                        if( isInBrowser && (context instanceof BrowserActivity))
                        {
                            BrowserActivity browserActivity = (BrowserActivity) context;
                            if( browserActivity.currentFragment != null &&
                                    value != null && !value.equals(""))
                            {
                                browserActivity.currentFragment.injectDataInsertScript(value);
                                // dismiss dropdown
                                if(browserActivity.navigationDropDown != null)
                                    browserActivity.navigationDropDown.dismiss();
                            }
                        }

                        // The toast appears only outside the browser, where no page insertion
                        // happened.
                        if( !isInBrowser )
                            Toast.makeText(context, String.format(context.getString(R.string
                                .clipboard_msg), itemFieldName), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } );
    }

}

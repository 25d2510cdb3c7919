package com.jalrator.barolo.util.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.jalrator.barolo.util.helper.widget.MonthYearPickerDialog;
import com.jalrator.barolo.util.helper.widget.ReadMoreTextView;
import com.jalrator.barolo.util.helper.widget.fastscroller.FastScroller;
import com.jalrator.barolo.util.helper.widget.fastscroller.callback.LinearScrollCalculator;
import com.jalrator.barolo.util.helper.widget.fastscroller.callback.SpannableCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetRulesTest {

    /** Rows alternate: even positions are 10 px headers, odd ones 30 px records. */
    private static int height(int position) {
        return position % 2 == 0 ? 10 : 30;
    }

    @Test
    public void fastScrollerMapsScrollToFractionAndBubbleToRowBesideThumb() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(100, height(position)));
            }

            @Override
            public int getItemCount() {
                return 20; // 10 x 10 + 10 x 30 = 400 px
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);

        SpannableCallback callback = new SpannableCallback() {
            @Override
            public boolean hasSections() {
                return true;
            }

            @Override
            public String getSectionText(int position) {
                return "row " + position;
            }
        };
        callback.setScrollCalculator(new LinearScrollCalculator(list) {
            @Override
            public int getItemHeight(int position) {
                return height(position);
            }
        });
        FastScroller scroller = new FastScroller(callback);
        scroller.attachToRecyclerView(list);
        final List<Float> progress = new ArrayList<>();
        scroller.addFastScrollerListener(new FastScroller.FastScrollerListener() {
            @Override
            public void onScrollProgress(float fraction) {
                progress.add(fraction);
            }
        });

        assertEquals(300, callback.getScrollRange());
        // 150 px down: rows 0-6 end at 150, so row 7 (150-180) is there.
        assertEquals("row 7", callback.getBubbleText(0.5f).toString());
        // Past the end the last row answers.
        assertEquals("row 19", callback.getBubbleText(1.4f).toString());

        list.scrollBy(0, 150);
        assertEquals(150, callback.getScrollOffset());
        assertEquals(0.5f, progress.get(progress.size() - 1), 0.001f);

        callback.scrollToFraction(0.9f);
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        assertEquals(270, callback.getScrollOffset());
    }

    @Test
    public void monthYearPickerTakesZeroBasedMonthAndReportsOneBased() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final int[] result = new int[2];
        MonthYearPickerDialog picker = new MonthYearPickerDialog();
        picker.setListeners(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                result[0] = year;
                result[1] = month;
            }
        }, new MonthYearPickerDialog.CreationCompleted() {
            @Override
            public void onCreationCompleted(MonthYearPickerDialog dialog) {
                dialog.setMonthYear(2, 2031); // March, as Calendar.MONTH gives it
            }
        });
        picker.show(activity.getSupportFragmentManager(), "picker");
        activity.getSupportFragmentManager().executePendingTransactions();

        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2031, result[0]);
        assertEquals(3, result[1]);
    }

    @Test
    public void readMoreCutsLongTextAndItsLinkTogglesWholeText() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ReadMoreTextView view = new ReadMoreTextView(activity, Robolectric.buildAttributeSet().build());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) text.append((char) ('a' + i % 26));

        view.setText("short");
        assertEquals("short", view.getText().toString());

        view.setText(text.toString());
        assertEquals(text.substring(0, 240) + "... Read more", view.getText().toString());

        clickLink(view);
        assertEquals(text + " Read less", view.getText().toString());

        clickLink(view);
        assertEquals(text.substring(0, 240) + "... Read more", view.getText().toString());
    }

    private static void clickLink(ReadMoreTextView view) {
        Spanned shown = (Spanned) view.getText();
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(view);
    }
}

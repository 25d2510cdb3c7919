/*
 * Walks the user through a what's-new pager that the code treats as six pages (positions 0–5),
 * with a page indicator and a next button. Swiping and the next button both end up in the page
 * callback, which moves the indicator and relabels the button. The label reads "close" on the last
 * page. At that last page, next finishes the activity; the close button and the home action finish
 * it too, the home action with a slide-out animation.
 */
package com.jalrator.barolo.whatsnew;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.jalrator.barolo.R;

import databinding.WhatsNewBinding;

import base.BaseNavActivity;

import pager.PagerAdapter;

public class WhatsNewActivity extends BaseNavActivity {
    WhatsNewBinding binding;

    private void onNextClicked(View view) {
        goToNextPage();
    }

    private void onCloseClicked(View view) {
        closeActivity();
    }

    /**
     * page is 1-based, and only page 6 switches the label to the close string.
     */
    private void updateButtonText(int page) {
        int btnText = R.string.welcome_next;
        if(page == 6) {
            btnText = R.string.close_str;
        }

        binding.nextButton.setText(getString(btnText));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WhatsNewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        PagerAdapter adapter = new PagerAdapter(this);
        binding.viewPager.setAdapter(adapter);
        binding.viewPager.g(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void c(int position) {
                super.c(position);
                binding.pageIndicator.setSelection(position);
                // Position is zero-based, so it is shifted by one: position 5 becomes page 6 and
                // shows the close label.
                updateButtonText(position+1);
            }
        });

        binding.nextButton.setOnClickListener(this::onNextClicked);
        binding.closeButton.setOnClickListener(this::onCloseClicked);

        // The indicator and button are set for position 0 up front, because no page-change
        // callback has fired yet.
        binding.pageIndicator.setCount(6);
        binding.pageIndicator.setSelection(0);
        updateButtonText(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onOptionsItemSelected(item);
            finish();

            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        // Returns true for every item, so any item other than home counts as handled without
        // reaching the superclass.
        return true;
    }

    public void goToNextPage() {
        int position = binding.viewPager.getCurrentItem();
        // Positions 0–4 advance one page; at position 5, the sixth and last page, the button
        // finishes the activity instead.
        if (position < 5) {
            position++;
            binding.viewPager.setCurrentItem(position);
        } else {
            finish();
        }
    }

    public void closeActivity() {
        finish();
    }
}

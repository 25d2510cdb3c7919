/*
 * Shows a plan chooser with three subscription tiers, lists each tier's features and its monthly
 * and yearly prices, and starts a purchase for the chosen tier and period. onCreate reads the
 * current subscription, registers onSubscriptionChanged with SubscriptionInfo.r1, fills the three
 * feature lists, loads the price labels and wires the clicks. The callback and the tile clicks set
 * selectedPlan and call updatePlanUi. That method highlights the chosen tile, swaps in the tier's
 * prices and features, and enables or disables the purchase buttons from currentSubscription and
 * yearly. A purchase click passes a product id to BillingManager.h and then closes the activity.
 */
package com.jalrator.barolo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.android.billingclient.api.ProductDetails;
import com.jalrator.barolo.R;
import com.jalrator.barolo.settings.Settings;
import com.jalrator.barolo.util.AppUtils;
import com.jalrator.barolo.util.OptionIndex;

import java.util.List;

import n9.SubscriptionInfo;

import o9.ActivityBillingBinding;
import o9.ItemFeatureBinding;

import z8.BaseActivity;

import za.BillingManager;

public class BillingActivity extends BaseActivity {
    /**
     * Tier chosen on screen; each value maps to one monthly and one yearly product id in the
     * purchase handlers and to one branch of updatePlanUi.
     */
    enum Plan {
        family,
        premium,
        essentials,
    };

    ActivityBillingBinding binding;
    /**
     * Stays null until a tile is clicked or onSubscriptionChanged runs; the purchase handlers fall
     * back to essentials while it is null, and updatePlanUi must not run before it is set, because
     * a switch on a null enum throws NullPointerException.
     */
    Plan selectedPlan;
    /**
     * Read at construction and again in onCreate; updateTrialButtons uses it to pick the visible
     * tiles, and updatePlanUi uses it to decide whether the monthly button is disabled.
     */
    Settings.Subscription currentSubscription = OptionIndex.a();
    /**
     * Each of these six labels is built by loadPrices as the formatted price followed by the
     * billed-monthly or billed-yearly string.
     */
    String essentialsMonthlyPrice;
    String essentialsYearlyPrice;
    String premiumMonthlyPrice;
    String premiumYearlyPrice;
    String familyMonthlyPrice;
    String familyYearlyPrice;
    /**
     * True only when the last SubscriptionInfo passed to onSubscriptionChanged was non-null with a
     * YEARLY billing period.
     */
    boolean yearly;

    /**
     * Tiles g, b and c select premium, essentials and family; f and h start the monthly and yearly
     * purchase for whichever plan is selected.
     */
    private void bindClickListeners() {
        binding.g.setOnClickListener(this::onPremiumSelected);
        binding.b.setOnClickListener(this::onEssentialsSelected);
        binding.c.setOnClickListener(this::onFamilySelected);
        binding.f.setOnClickListener(this::onMonthlyPurchaseClicked);
        binding.h.setOnClickListener(this::onYearlyPurchaseClicked);
    }

    /**
     * Inflates one feature row per string into container, in array order, and stretches each row
     * to the container's width; rows accumulate, so calling this twice on the same container lists
     * the features twice.
     */
    private void addFeatureViews(final LinearLayoutCompat container,
                                    final String[] features,
                                    final int backgroundColor) {
        final @NonNull LayoutInflater layoutInflater = getLayoutInflater();

        for (String feature: features) {
            final ItemFeatureBinding itemFeatureBinding =
                ItemFeatureBinding.c(layoutInflater, container, false);
            final @NonNull View childView = itemFeatureBinding.getRoot();
            itemFeatureBinding.c.setText(feature);
            childView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            container.addView(childView);
        }
    }

    /**
     * Each label is that tier's ProductDetails from BillingManager run through formatPrice, then
     * the period suffix; a missing product gives "N/A " followed by the billed-monthly or
     * billed-yearly text.
     */
    private void loadPrices() {
        essentialsMonthlyPrice =
            formatPrice(BillingManager.k())
                + getString(R.string.billed_monthly);
        essentialsYearlyPrice =
            formatPrice(BillingManager.l())
                + getString(R.string.billed_yearly);
        premiumMonthlyPrice =
            formatPrice(BillingManager.o())
                + getString(R.string.billed_monthly);
        premiumYearlyPrice =
            formatPrice(BillingManager.p())
                + getString(R.string.billed_yearly);
        familyMonthlyPrice =
            formatPrice(BillingManager.m())
                + getString(R.string.billed_monthly);
        familyYearlyPrice =
            formatPrice(BillingManager.n())
                + getString(R.string.billed_yearly);
    }

    @NonNull
    private String[] essentialsFeatures() {
        return new String[] {
            getString(R.string.syncing_cloud_wifi),
            getString(R.string.feature_backup_restore),
            getString(R.string.biometric_unlock_touch_face_id),
            getString(R.string.browser_extension_mac),
            getString(R.string.autofill_for_safari_apps),
            getString(R.string.template_editing),
            getString(R.string.image_attachments),
            getString(R.string.custom_icons),
            getString(R.string.apple_watch),
        };
    }

    @NonNull
    private String[] familyFeatures() {
        return new String[] {
            getString(R.string.family_feature_5_premium_licenses),
            getString(R.string.family_feature_add_members),
        };
    }

    @NonNull
    private String[] premiumFeatures() {
        return new String[] {
            getString(R.string.sharing_center_cross_account_sharing),
            getString(R.string.email_picker),
            getString(R.string.tags),
            getString(R.string.ios_filter_bar_customization),
            getString(R.string.reorderable_record_fields),
            getString(R.string.pdf_attachments),
            getString(R.string.platinumFeature8),
        };
    }

    /**
     * Returns the value of the first pricing phase of the first offer, plus a trailing space so
     * the suffix appended by loadPrices stays separate; if that phase's a() returns "$4.99", the
     * result is "$4.99 ". A null product, an offer list that AppUtils.V1 rejects, an empty phase
     * list or a null first phase all yield "N/A ".
     */
    private String formatPrice(final ProductDetails productDetails) {
        String price = "N/A";
        if (productDetails == null) {
            return price + " ";
        }

        final List<ProductDetails.SubscriptionOfferDetails> offerDetails =
            productDetails.d();

        if (AppUtils.V1(offerDetails)) {
            final ProductDetails.PricingPhases pricingPhases =
                offerDetails.get(0).b();

            final List<ProductDetails.PricingPhase> pricingPhaseList =
                pricingPhases.a();

            if (pricingPhaseList.size() > 0) {
                final ProductDetails.PricingPhase pricingPhase =
                    pricingPhaseList.get(0);
                if (pricingPhase != null) {
                    return pricingPhase.a() + " ";
                } else {
                    return "N/A ";
                }
            }
        }

        return price + " ";
    }

    private void onPremiumSelected(View v) {
        selectedPlan = Plan.premium;
        updatePlanUi();
    }

    private void onEssentialsSelected(View v) {
        selectedPlan = Plan.essentials;
        updatePlanUi();
    }

    private void onFamilySelected(View v) {
        selectedPlan = Plan.family;
        updatePlanUi();
    }

    /**
     * Defaults to essentials when no plan has been chosen, passes the monthly product id for the
     * plan to BillingManager.h, and finishes the activity as soon as that call returns.
     */
    private void onMonthlyPurchaseClicked(View view) {
        if (selectedPlan == null) {
            selectedPlan = Plan.essentials;
        }

        switch (selectedPlan) {
            case premium:
                BillingManager.h("platinum_monthly", this);
                break;

            case essentials:
                BillingManager.h("golden_monthly", this);
                break;

            case family:
                BillingManager.h("family_monthly", this);
                break;

            default:
                break;
        }

        finish();
    }

    /**
     * Same flow as the monthly handler, with the yearly product ids.
     */
    private void onYearlyPurchaseClicked(View view) {
        if (selectedPlan == null) {
            selectedPlan = Plan.essentials;
        }

        switch (selectedPlan) {
            case premium:
                BillingManager.h("platinum_yearly", this);
                break;

            case essentials:
                BillingManager.h("golden_yearly", this);
                break;

            case family:
                BillingManager.h("family_yearly", this);
                break;

            default:
                break;
        }

        finish();
    }

    /**
     * Runs as the callback registered in onCreate. The preselected plan is family when the info's
     * tier is PREMIUM, and premium otherwise, including when the info is null. The method then
     * sets tile visibility, redraws the plan and hides binding.l, which onCreate shows just before
     * registering this callback.
     */
    private void onSubscriptionChanged(final SubscriptionInfo subscriptionInfo) {
        yearly =
            subscriptionInfo != null
                && subscriptionInfo.g1() == SubscriptionInfo.BillingPeriod.YEARLY;

        selectedPlan =
            subscriptionInfo != null
                && subscriptionInfo.c1() == SubscriptionInfo.Tier.PREMIUM
            ? Plan.family
            : Plan.premium;

        updateTrialButtons();
        updatePlanUi();
        binding.l.setVisibility(View.GONE);
    }

    /**
     * Requires a non-null selectedPlan. Exactly one of tiles g, b and c gets colorAccent and the
     * others get the ripple color. The feature lists j, n and i follow the plan: premium shows the
     * premium and essentials lists, essentials shows only its own, and family shows all three.
     */
    private void updatePlanUi() {
        switch (selectedPlan) {
        case premium:
            binding.g.setBackgroundColor(
                getResources()
                    .getColor(R.color.colorAccent));
            binding.c.setBackgroundColor(
                getResources()
                    .getColor(R.color.ripple_material_light));
            binding.b.setBackgroundColor(
                getResources()
                    .getColor(R.color.ripple_material_light));
            binding.f.setText(premiumMonthlyPrice);
            binding.h.setText(premiumYearlyPrice);
            binding.j.setVisibility(View.GONE);
            binding.n.setVisibility(View.VISIBLE);
            binding.i.setVisibility(View.VISIBLE);
            binding.e.setText(getString(R.string.premium_features));
            binding.d.setText(getString(R.string.get_msecure_premium));
            // Monthly premium is disabled for a current PREMIUM subscriber, or for an ESSENTIALS
            // subscriber on a yearly period; for example, ESSENTIALS with yearly true gives
            // !(false || true) = false, so the button is disabled. This method changes the yearly
            // button's enabled state only in the beta check below.
            binding.f.setEnabled(!(currentSubscription == Settings.Subscription.PREMIUM || (currentSubscription == Settings.Subscription.ESSENTIALS && yearly)));
            break;
        case essentials:
            binding.g.setBackgroundColor(
                getResources()
                    .getColor(R.color.ripple_material_light));
            binding.c.setBackgroundColor(
                getResources()
                    .getColor(R.color.ripple_material_light));
            binding.b.setBackgroundColor(
                getResources()
                    .getColor(R.color.colorAccent));
            binding.f.setText(essentialsMonthlyPrice);
            binding.h.setText(essentialsYearlyPrice);
            binding.j.setVisibility(View.GONE);
            binding.n.setVisibility(View.GONE);
            binding.i.setVisibility(View.VISIBLE);
            binding.e.setText(getString(R.string.essentials_features));
            binding.d.setText(getString(R.string.get_msecure_essentials));
            // Only a current ESSENTIALS subscriber loses the monthly essentials button.
            binding.f.setEnabled(!(currentSubscription == Settings.Subscription.ESSENTIALS));
            break;
        case family:
            binding.g.setBackgroundColor(
                getResources()
                    .getColor(R.color.ripple_material_light));
            binding.c.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            binding.b.setBackgroundColor(
                getResources()
                .getColor(R.color.ripple_material_light));
            binding.f.setText(familyMonthlyPrice);
            binding.h.setText(familyYearlyPrice);
            binding.j.setVisibility(View.VISIBLE);
            binding.n.setVisibility(View.VISIBLE);
            binding.i.setVisibility(View.VISIBLE);
            binding.e.setText(getString(R.string.family_features));
            binding.d.setText(getString(R.string.get_msecure_family));
            // Family monthly stays enabled whatever the current subscription is.
            binding.f.setEnabled(true);
            break;
        default:
            break;
        }
        binding.p.setText(R.string.upgrade_now_desc);

        // Applied after the switch, so a true is_beta flag disables both purchase buttons whatever
        // the plan branch set.
        if (getResources().getBoolean(R.bool.is_beta)) {
            binding.f.setEnabled(false);
            binding.h.setEnabled(false);
        }
    }

    /**
     * Premium tile g and essentials tile b are both shown for non-subscribers and regular trials,
     * only premium is shown for the essentials and paid-trial states, and neither is shown for
     * PREMIUM. The family tile is never hidden here, and any other value leaves visibility
     * unchanged.
     */
    private void updateTrialButtons() {
        switch (currentSubscription) {
        case NONSUBSCRIBER:
        case REGULAR_TRIAL:
            binding.g.setVisibility(View.VISIBLE);
            binding.b.setVisibility(View.VISIBLE);
            break;
        case V5_PAID_TRIAL:
        case ESSENTIALS_V5_PAID:
        case ESSENTIALS:
            binding.g.setVisibility(View.VISIBLE);
            binding.b.setVisibility(View.GONE);
            break;
        case PREMIUM:
            binding.g.setVisibility(View.GONE);
            binding.b.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is created before SubscriptionInfo.r1 registers the callback, because
        // onSubscriptionChanged writes to the binding's views.
        binding = ActivityBillingBinding.c(getLayoutInflater());
        setContentView(binding.getRoot());
        W(binding.o);

        if (N() != null) {
            N().t(true);
        }

        // Refreshes the value read at construction before the callback that uses it is registered.
        currentSubscription = OptionIndex.a();
        // Stays visible until onSubscriptionChanged hides it.
        binding.l.setVisibility(View.VISIBLE);
        SubscriptionInfo.r1(this::onSubscriptionChanged);
        // The family list goes into j, premium into n and essentials into i; updatePlanUi toggles
        // these three containers per plan.
        addFeatureViews(
            binding.j,
            familyFeatures(),
            -1);
        addFeatureViews(
            binding.n,
            premiumFeatures(),
            -1);
        addFeatureViews(
            binding.i,
            essentialsFeatures(),
            0xFFFFFF00);
        loadPrices();
        bindClickListeners();
    }
}

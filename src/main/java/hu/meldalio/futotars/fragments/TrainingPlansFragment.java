/*
 * Shows the training-plan home screen: three cards for the easy, intermediate and advanced levels,
 * each opening TrainingPlansActivity for its level, and a panel for the active plan when one
 * exists. onCreateView loads the per-level tints and titles, styles the cards and keeps the root
 * view that refreshCurrentPlan needs. That refresh runs on every resume and whenever the fragment
 * becomes visible to the user. onResume also shows a one-off Snackbar message taken from the
 * activity intent.
 */
package hu.meldalio.futotars.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hdopen.vivicitta.R;

import hu.meldalio.futotars.activities.TrainingPlanDetailsActivity;
import hu.meldalio.futotars.activities.TrainingPlansActivity;
import hu.meldalio.futotars.activities.TrainingStartActivity;
import hu.meldalio.futotars.collection.DataManager;
import hu.meldalio.futotars.collection.model.PlannedMovementItem;
import hu.meldalio.futotars.util.TrainingPlanMaps;
import hu.meldalio.futotars.util.UiHelper;
import hu.meldalio.futotars.ui.widget.ProgressBarView;
import hu.meldalio.futotarsbackend.model.TrainingPlan;

import java.util.Map;

public class TrainingPlansFragment extends Fragment{
    /**
     * Null until onCreateView finishes; refreshCurrentPlan returns early while it is null.
     */
    private View rootView;
    /**
     * The last intent "message_date" shown. It starts at 0, the same as the default for a missing
     * extra, so no Snackbar appears without that extra.
     */
    private long lastMessageDate;

    /**
     * Filled in onCreateView before the cards are styled. refreshCurrentPlan also reads the tint
     * map, and it only gets past its rootView check after these maps are loaded.
     */
    private Map<TrainingPlan.TrainingPlanLevelEnumEnum, ColorStateList> tintByLevel;
    private Map<TrainingPlan.TrainingPlanLevelEnumEnum, String> titleByLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_main_training, container, false);

        tintByLevel = TrainingPlanMaps.getLevelColors(getActivity());
        titleByLevel = TrainingPlanMaps.getLevelDescriptions(getActivity());

        // setupLevelCard both styles a card and sets its click listener, so it must run after the
        // maps above are loaded.
        setupLevelCard(view.findViewById(R.id.easy), TrainingPlan.TrainingPlanLevelEnumEnum.EASY);
        setupLevelCard(view.findViewById(R.id.medium), TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE);
        setupLevelCard(view.findViewById(R.id.advanced), TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED);

        // The easyCard, mediumCard and advancedCard views get their own listeners, opening the
        // same levels as the cards set up above.
        view.findViewById(R.id.easyCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlanLevel(TrainingPlan.TrainingPlanLevelEnumEnum.EASY);
            }
        });
        view.findViewById(R.id.mediumCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlanLevel(TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE);
            }
        });
        view.findViewById(R.id.advancedCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlanLevel(TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED);
            }
        });

        // Assigned only after the whole view is wired, so refreshCurrentPlan never works on a
        // half-built layout.
        rootView = view;
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Example: an intent with message_date 5 shows its message once and records 5. Later
        // resumes with the same intent see 5 equal to lastMessageDate and stay quiet, while a new
        // date shows again.
        long messageDate = getActivity().getIntent().getLongExtra("message_date", 0);
        if (messageDate != lastMessageDate) {
            // The date is recorded only when the Snackbar can be shown, so a message arriving
            // before the view exists is shown on a later resume.
            if (rootView != null) {
                lastMessageDate = messageDate;
                Snackbar.make(rootView, getActivity().getIntent().getStringExtra("message"), Snackbar.LENGTH_LONG).show();
            }
        }

        refreshCurrentPlan();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can arrive before onCreateView, hence the rootView check in refreshCurrentPlan.
        if (isVisibleToUser) {
            refreshCurrentPlan();
        }
    }

    /**
     * Switches between two states. With no active plan, the circle container is visible and the
     * plan panel and item container are hidden. With an active plan, the panel is filled with the
     * icon tint, name, goal, level background and progress bar. Listeners are reassigned on each
     * call, capturing the latest loaded plan.
     */
    private void refreshCurrentPlan() {
        if (rootView == null) {
            return;
        }
        final PlannedMovementItem currentPlan = DataManager.getInstance().getProfileDao().loadActiveTrainingPlan();
        // A loaded item without a training plan counts the same as none.
        if (currentPlan == null || !currentPlan.hasTrainingPlan()) {
            rootView.findViewById(R.id.currentPlan).setVisibility(View.GONE);
            rootView.findViewById(R.id.circleContainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.itemContainer).setVisibility(View.GONE);
            return;
        }

        rootView.findViewById(R.id.currentPlan).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.circleContainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.itemContainer).setVisibility(View.VISIBLE);

        TrainingPlan.TrainingPlanLevelEnumEnum planLevel = currentPlan.getTrainingPlan().getTrainingPlanLevelEnum();

        AppCompatImageView icon = ((AppCompatImageView)rootView.findViewById(R.id.icon));
        icon.setSupportBackgroundTintList(tintByLevel.get(planLevel));
        icon.setImageResource(R.drawable.beenhere);
        ((TextView) rootView.findViewById(com.fendavan.sdk.R.id.title)).setText(currentPlan.getTrainingPlan().getName());
        ((TextView) rootView.findViewById(R.id.subtitle)).setText(currentPlan.getTrainingPlan().getGoal());

        ImageView bg = (ImageView)rootView.findViewById(R.id.bg);
        // Any level other than ADVANCED or INTERMEDIATE falls through to the easy background.
        if (planLevel == TrainingPlan.TrainingPlanLevelEnumEnum.ADVANCED) {
            bg.setImageResource(UiHelper.resolveThemeResourceId(getActivity(), R.attr.planAdvancedBg));
        } else if (planLevel == TrainingPlan.TrainingPlanLevelEnumEnum.INTERMEDIATE) {
            bg.setImageResource(UiHelper.resolveThemeResourceId(getActivity(), R.attr.planMediumBg));
        } else {
            bg.setImageResource(UiHelper.resolveThemeResourceId(getActivity(), R.attr.planEasyBg));
        }

        ProgressBarView progress = (ProgressBarView) rootView.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        // A week of 0 or below yields an empty label; e.g. week 3 of a 12-week plan passes 3 and
        // 12 into the training_intervall_week format.
        int currentWeek = currentPlan.getProgressWeek();
        // Progress is the plan position out of the plan's total day count, drawn with accent,
        // highlight and secondary-text colors resolved from the theme.
        progress.showProgress(currentPlan.getTrainingPlan().getDayCount(), currentPlan.getPlanPosition(),
                currentWeek > 0 ? getString(R.string.training_intervall_week, currentWeek, currentPlan.getTrainingPlan().getWeekCount()) : "",
                UiHelper.resolveThemeColor((Context) getActivity(), R.attr.deepAccent),
                UiHelper.resolveThemeColor((Context) getActivity(), R.attr.softHighlight),
                UiHelper.resolveThemeColor((Context) getActivity(), R.attr.secondaryText));
        // currentPlan is captured from this call, so the details screen opens with the plan id
        // loaded at the last refresh.
        rootView.findViewById(com.fendavan.sdk.R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TrainingPlanDetailsActivity.class);
                intent.putExtra("plan_id", currentPlan.getTrainingPlan().getId());
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start screen gets no extras here.
                Intent intent = new Intent(getActivity(), TrainingStartActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The shared drawable's constant state is copied and mutated before tinting, so tinting one
     * card's icon does not change the same icon drawn elsewhere.
     */
    private void setupLevelCard(View card, final TrainingPlan.TrainingPlanLevelEnumEnum level) {
        ((AppCompatImageView)card.findViewById(R.id.icon)).setImageDrawable(UiHelper.tintDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.beenhere).getConstantState().newDrawable().mutate(), tintByLevel.get(level)));
        ((TextView)card.findViewById(com.fendavan.sdk.R.id.title)).setText(titleByLevel.get(level));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlanLevel(level);
            }
        });
    }

    private void openPlanLevel(TrainingPlan.TrainingPlanLevelEnumEnum level) {
        Intent intent = new Intent(getActivity(), TrainingPlansActivity.class);
        // The level travels as its enum name string under "plan_level".
        intent.putExtra("plan_level", level.name());
        startActivity(intent);
    }
}

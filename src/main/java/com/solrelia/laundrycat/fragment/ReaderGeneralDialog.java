/*
 * Shows one reusable dialog for NFC reader results, switching among a message screen, a machine
 * payment screen with follow-up choices, a start prompt and a card screen by hiding the other
 * three layouts. Callers set the confirmation and mode, then call showDialogContents, which either
 * shows the fragment (filled from the show listener) or refills the visible dialog. Info screens
 * pause NFC through the shared NFCInfo.nfcMode, restoring it after 15 seconds, and may cancel
 * themselves after 30 seconds via background Timers posted to the UI thread. Closing resets
 * NFCInfo's reader state, tints the host's indicator and may launch the in-app review flow.
 */
package com.solrelia.laundrycat.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.solrelia.laundrycat.BuildConfig;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.model.FollowUpOption;
import com.solrelia.laundrycat.nfc.MachineData;
import com.solrelia.laundrycat.nfc.NFCConfirmation;
import com.solrelia.laundrycat.nfc.NFCInfo;
import com.solrelia.laundrycat.nfc.VACData;

import info.androidhive.fontawesome.FontDrawable;

import io.sentry.Sentry;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used as one shared instance, so field values such as the confirmation, mode and timers carry
 * over between shows until getMachineGeneralDialog is asked to recreate it.
 */
public class ReaderGeneralDialog extends DialogFragment {
    private static ReaderGeneralDialog INSTANCE;
    private static final String LOG_TAG = "ReaderGeneralDialog";

    /**
     * Host set in onAttach; cast to Activity for UI-thread posting and the review flow, and
     * inspected for an indicator field by toggleNFCIndicator.
     */
    private Context context;
    private NFCConfirmation nfcConfirmation;
    /**
     * Value written back to NFCInfo.nfcMode when NFC resumes or the dialog closes. Its default
     * equals the value pauseNFCCommunications writes, so unless setNfcMode is called the restore
     * leaves the mode at 3.
     */
    private int nfcMode = 3;
    /**
     * Delay in milliseconds before info screens cancel themselves: 30000 is 30 seconds.
     */
    private int countDownTime = 30000;
    /**
     * A cancelled Timer cannot take new tasks, so each path that schedules work replaces the
     * cancelled Timer with a fresh one first.
     */
    private Timer dismissalTimer = new Timer();
    private Timer resumeNFCTimer = new Timer();

    /**
     * Must be set before the dialog is shown or refreshed, since applyDialogContents and
     * contentsMessaging read contentType from it without a null check.
     */
    public void setNFCConfirmation(NFCConfirmation nfcConfirmation) {
        this.nfcConfirmation = nfcConfirmation;

    }
    public void setNfcMode(int nfcMode) {
        this.nfcMode = nfcMode;
    }

    /**
     * Returns the shared dialog, creating it on first use or whenever callRecreate is true; a
     * recreated instance starts with default fields, so the confirmation and mode must be set on
     * it again.
     */
    public static ReaderGeneralDialog getMachineGeneralDialog(boolean callRecreate) {
        if (null == INSTANCE || callRecreate) {
            INSTANCE = new ReaderGeneralDialog();
        }
        return INSTANCE;
    }

    public void toggleNFCIndicator(int colorStateID) {
        // The hosting activity may expose its NFC status image; if not, nothing is tinted
        try {
            // getDeclaredField only sees fields declared on the host's own class, not inherited
            // ones, and no access override is made, so the field must be readable from here;
            // either failure is caught below and leaves the tint unchanged.
            Field nfcStatusImageViewField = context.getClass().getDeclaredField("nfc_status_indicator_image");
            try {
                Object nfcStatusImageViewFieldValue = nfcStatusImageViewField.get(context);
                // A null value or a value that is not an ImageView is skipped.
                if (nfcStatusImageViewFieldValue instanceof ImageView) {
                    ((ImageView)nfcStatusImageViewFieldValue).setBackgroundTintList(ContextCompat.getColorStateList(context, colorStateID));
                }
            } catch (IllegalAccessException e) {

            }
        } catch (NoSuchFieldException e) {

        }
    }
    public void pauseNFCCommunications() {
        // Writes 3 into the shared mode; the resume task below restores nfcMode only if the value
        // is still 3, so anything that changes the mode in the meantime takes precedence.
        NFCInfo.nfcMode = 3;
        toggleNFCIndicator(R.color.disabled);

        // Cancelling the previous resume timer restarts the window instead of stacking tasks:
        // pauses at 0 s and at 10 s lead to a single resume, at 25 s.
        resumeNFCTimer.cancel();
        resumeNFCTimer.purge();
        resumeNFCTimer = new Timer();
        // Resume NFC after 15 seconds if it is still paused
        TimerTask resumeNFCTimerTask = new TimerTask() {
            @Override
            public void run() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // contentsStartMachine or a close may already have restored the mode; in
                        // that case nothing is done here.
                        if (NFCInfo.nfcMode == 3) {
                            NFCInfo.nfcMode = nfcMode;
                            toggleNFCIndicator(R.color.medGreen);
                        }
                    }
                });
            }
        };

        resumeNFCTimer.schedule(resumeNFCTimerTask, 15000);
    }
    /**
     * Cancels any pending auto-cancel; the Timer cannot schedule again afterwards, so every
     * scheduler creates a new one after calling this.
     */
    public void clearDismissalTimer() {
        dismissalTimer.cancel();
        dismissalTimer.purge();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        clearDismissalTimer();
        NFCInfo.nfcMode = nfcMode;
        NFCInfo.readerData = null;
        NFCInfo.setNFCConfirmation(null);
        toggleNFCIndicator(R.color.medGreen);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Every close resets the shared reader state: pending auto-cancel dropped, saved mode
        // restored, reader data and confirmation cleared, indicator tinted green.
        clearDismissalTimer();
        NFCInfo.nfcMode = nfcMode;
        NFCInfo.readerData = null;
        NFCInfo.setNFCConfirmation(null);
        toggleNFCIndicator(R.color.medGreen);

        // Request user rating
        // ******************************************************************************** //
        // Rate our app related code
        // ******************************************************************************** //
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
        // get read count from shared preferences
        int deviceReaderStarts = sharedPreferences.getInt("device_reader_starts", 0);
        // A missing key counts as 0. With a stored count of 19 the method stops here; at 20 or
        // more it goes on to the version check.
        if (deviceReaderStarts < 20) {
            return; // Not enough successful reads
        }
        // A null stored version means no review has been recorded for any version, so the flow
        // continues.
        String lastReviewVersion = sharedPreferences.getString("last_review_version", null);
        if (lastReviewVersion != null && lastReviewVersion.equals(BuildConfig.VERSION_NAME)) {
            return; // Already reviewed this version
        }

        // requestReviewFlow is asynchronous; the listener below runs when the request completes,
        // after this method has returned.
        final ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The context is cast to Activity because launchReviewFlow needs an activity
                    // to show over.
                    Task<Void> flow = manager.launchReviewFlow((Activity)context, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            SharedPreferences.Editor spe = sharedPreferences.edit();
                            // Resetting the count to 0 and storing the current version keeps the
                            // prompt away until the app version changes and the count again
                            // reaches 20; apply writes in the background.
                            spe.putInt("device_reader_starts", 0);
                            spe.putString("last_review_version", BuildConfig.VERSION_NAME);
                            spe.apply();
                        }
                    });
                } else if (task.getException() == null) {
                    // A failed request is reported to Sentry, with the exception's message when
                    // there is one; the count and version stay unchanged, so the next close tries
                    // again.
                    Sentry.captureMessage("Error rating the App. Reason omitted");
                } else {
                    Sentry.captureMessage("Error rating the App" + task.getException().getMessage());
                }
            }
        });
        // ******************************************************************************** //
    }

    /**
     * Builds an AlertDialog around the shared layout, inflated without a parent. Contents are
     * filled only from the show listener, because the dialog's views can be looked up only after
     * it has been shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Dialog)
                .setView(requireActivity().getLayoutInflater().inflate(R.layout.fragment_reader_general, null))
                .create();

        // Replaces the window background with the rounded-rectangle drawable.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_rect_20);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                applyDialogContents();
            }
        });

        return dialog;
    }

    /**
     * Refreshes in place when the dialog is already visible; otherwise it shows the fragment under
     * a fixed tag, and the show listener then fills the contents.
     */
    public void showDialogContents(FragmentManager fragmentManager) {
        Dialog dialog = getDialog();
        if (null != dialog && dialog.isShowing()) {
            applyDialogContents();
        } else {
            show(fragmentManager, "ReaderGeneralDialog");
        }
    }

    /**
     * The cancel is posted to the UI thread so this can be called from any thread; it does nothing
     * when there is no dialog or it is hidden. Cancelling runs onCancel and onDismiss, which reset
     * the NFC state.
     */
    public void dismissDialogContents() {
        Dialog dialog = getDialog();
        if (null != dialog) {
            if (dialog.isShowing()) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
            }
        }
    }
    /**
     * Picks a screen from contentType. Info screens pause NFC before building the view; an info
     * confirmation whose readerData is neither MachineData nor VACData, or any unlisted type,
     * leaves the dialog as it was.
     */
    public void applyDialogContents() {
        switch (nfcConfirmation.contentType) {
            case STATUS_CONTENTS:
            case ERROR_CONTENTS:
                contentsMessaging();
                break;
            case INFO_CONTENTS:
                if (nfcConfirmation.readerData instanceof MachineData) {
                    pauseNFCCommunications();
                    contentsMachineInfo((MachineData)nfcConfirmation.readerData);
                } else if (nfcConfirmation.readerData instanceof VACData) {
                    pauseNFCCommunications();
                    contentsVACInfo((VACData)nfcConfirmation.readerData);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Start prompt reached from a follow-up choice. It restores NFCInfo.nfcMode at once, earlier
     * than the 15-second resume, which then finds the mode changed and does nothing.
     */
    private void contentsStartMachine(MachineData machineData) {
        final Dialog dialog = getDialog();
        final ConstraintLayout startContentLayout = dialog.findViewById(R.id.machine_start_contents);

        dialog.findViewById(R.id.machine_info_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.vac_info_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.machine_messaging_contents).setVisibility(View.GONE);
        startContentLayout.setVisibility(View.VISIBLE);

        TextView message = startContentLayout.findViewById(R.id.title);
        Button button = startContentLayout.findViewById(R.id.confirm_button);

        NFCInfo.nfcMode = nfcMode;
        // With no confirmation, machine data or follow-up option, the layout is made visible but
        // its title and button keep whatever they showed before.
        if (null != nfcConfirmation && null != machineData && null != machineData.followUpOption) {

            String dialogPrompt = "";
            // Only type 1 gets a prompt; other types show an empty title. The prompt reads
            // machineData.followUpOption, the same object whose multiplier the option click just
            // set, whenever that option was not null.
            if (machineData.followUpOption.followUpOptionType == 1) {
                dialogPrompt = String.format(getString(R.string.tap_to_get__minutes_for__),
                        Integer.toString(machineData.followUpOption.followUpTimeResult()),
                        machineData.followUpOption.followUpCostResultFormatted());
            }

            message.setText(dialogPrompt);
            // Outside touches and the back key no longer close the dialog, leaving the button as
            // the user's way out; cancel() called in code, as by the timer, still closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            button.setText(getString(R.string.maybe_later));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The chosen option is cleared before cancelling, so declining leaves no
                    // follow-up in NFCInfo.
                    NFCInfo.followUpOption = null;
                    dialog.cancel();
                }
            });
        }
    }
    private void contentsMessaging() {
        // A message stays until OK: an earlier info screen's pending dismissal is dropped.
        clearDismissalTimer();
        final Dialog dialog = getDialog();
        final ConstraintLayout messageLayout = dialog.findViewById(R.id.machine_messaging_contents);
        final ImageView statusImage = dialog.findViewById(R.id.statusImageIcon);

        dialog.findViewById(R.id.machine_info_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.vac_info_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.machine_start_contents).setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);

        Button dismissButton = messageLayout.findViewById(R.id.dismiss_machine_info);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        TextView machineInfoMessage = messageLayout.findViewById(R.id.machine_info_message);
        String UIMessage = getString(R.string.communication_error_please_try_again_later);

        // Status messages show a blue icon-font glyph at text size 80; error and any other type
        // get the error drawable.
        switch (nfcConfirmation.contentType) {
            case STATUS_CONTENTS:
                FontDrawable drawable = new FontDrawable(context, R.string.fa_comment_dots, false, false);
                drawable.setTextColor(getResources().getColor(R.color.blue));
                drawable.setTextSize(80);
                statusImage.setImageDrawable(drawable);
                break;
            case ERROR_CONTENTS:
            default:
                statusImage.setImageResource(R.drawable.ic_error);
                break;
        }

        // The updates map must hold a String under "message"; a missing map, a missing key or a
        // non-String value shows the generic communication-error text instead.
        if ( null == nfcConfirmation.updates || null == nfcConfirmation.updates.get("message")
                || !(nfcConfirmation.updates.get("message") instanceof String)) {
            UIMessage = getString(R.string.communication_error_please_try_again_later);
        } else {
            UIMessage = (String)nfcConfirmation.updates.get("message");
        }

        dismissButton.setText(getString(R.string.ok));
        machineInfoMessage.setText(UIMessage);
    }
    /**
     * Card screen: shows the formatted number and each reload message only when the card allows
     * it, then cancels itself after countDownTime. Unlike the machine screen it leaves
     * NFCInfo.followUpOption untouched.
     */
    private void contentsVACInfo(VACData vacData) {
        final Dialog dialog = getDialog();
        final ConstraintLayout vacContentsLayout = dialog.findViewById(R.id.vac_info_contents);

        dialog.findViewById(R.id.machine_info_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.machine_messaging_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.machine_start_contents).setVisibility(View.GONE);
        vacContentsLayout.setVisibility(View.VISIBLE);

        Button dismissButton = vacContentsLayout.findViewById(R.id.dismiss_vac_info);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        TextView vacNumberText = vacContentsLayout.findViewById(R.id.vac_number);
        vacNumberText.setText(vacData.formattedNumberId());

        TextView cashReloadMessage = vacContentsLayout.findViewById(R.id.cash_reload_message);
        if (vacData.canReloadCash()) {
            cashReloadMessage.setVisibility(View.VISIBLE);
        } else {
            cashReloadMessage.setVisibility(View.GONE);
        }

        TextView cardReactivateMessage = vacContentsLayout.findViewById(R.id.payment_card_reload_message);
        if (vacData.canReloadPaymentCard()) {
            cardReactivateMessage.setVisibility(View.VISIBLE);
        } else {
            cardReactivateMessage.setVisibility(View.GONE);
        }

        // Clearing first keeps only one pending cancel when the screen is refreshed; a new Timer
        // is needed because the cleared one cannot schedule again.
        clearDismissalTimer();
        dismissalTimer = new Timer();
        // Dismiss Dialog after 30 seconds
        TimerTask dismissalTimerTask = new TimerTask() {
            @Override
            public void run() {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
            }
        };
        dismissalTimer.schedule(dismissalTimerTask, countDownTime);
    }
    /**
     * Payment screen for a machine read. Type 1 offers three extra-time choices with a 30-second
     * auto-cancel; types 2 to 8 and any other value show a payment confirmation with a
     * type-specific prompt and clear NFCInfo.followUpOption.
     */
    private void contentsMachineInfo(MachineData machineData) {
        final Dialog dialog = getDialog();
        final ConstraintLayout machineInfoLayout = dialog.findViewById(R.id.machine_info_contents);

        dialog.findViewById(R.id.vac_info_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.machine_messaging_contents).setVisibility(View.GONE);
        dialog.findViewById(R.id.machine_start_contents).setVisibility(View.GONE);
        machineInfoLayout.setVisibility(View.VISIBLE);

        Button button = machineInfoLayout.findViewById(R.id.dismiss_machine_info);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing through the button drops any chosen follow-up option.
                NFCInfo.followUpOption = null;
                dialog.cancel();
            }
        });

        View singleFollowUpOption = machineInfoLayout.findViewById(R.id.follow_up_single_option);
        View followUpOptionsGroup = machineInfoLayout.findViewById(R.id.followup_options_group);
        TextView messageText = machineInfoLayout.findViewById(R.id.follow_up_message);
        TextView machineInfoMessage = machineInfoLayout.findViewById(R.id.machine_info_message);
        TextView costMessage = machineInfoLayout.findViewById(R.id.cycle_cost_message);

        FollowUpOption followUpOption;
        // When the machine data has no option, one built from an empty map is used, so the switch
        // always has an object to read.
        if (null != machineData.followUpOption) {
            followUpOption = machineData.followUpOption;
        } else {
            followUpOption = new FollowUpOption(new HashMap<>());
        }

        switch (followUpOption.followUpOptionType) {
            case 1:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.VISIBLE);
                messageText.setText(getString(R.string.need_more_dry_time));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.maybe_later));

                // The top lines show the minutes and cost already paid, from machineData, separate
                // from the follow-up offers below.
                machineInfoMessage.setText(String.format(getString(R.string._minutes_added), Integer.toString(machineData.userMachineTime)));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));

                View followUpOption1 = machineInfoLayout.findViewById(R.id.followup_option_1);
                TextView followUpTime1 = followUpOption1.findViewById(R.id.follow_up_time_1);
                // Choices are whole multiples of followUpTime: with 10 minutes the three rows read
                // 10, 20 and 30 min, each priced by followUpCostMultipleFormatted with the same
                // multiple.
                followUpTime1.setText(String.format(getString(R.string._min), Integer.toString(followUpOption.followUpTime)));
                TextView followUpCost1 = followUpOption1.findViewById(R.id.follow_up_cost_1);
                followUpCost1.setText(followUpOption.followUpCostMultipleFormatted(1));
                // A separate copy is needed because followUpOption is assigned in two branches, so
                // it is not effectively final and cannot be captured by the listeners directly.
                FollowUpOption finalOption = followUpOption;
                followUpOption1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The multiplier is set on the shared option, which is then published
                        // through NFCInfo before the start prompt replaces this screen.
                        finalOption.multiplier = 1;
                        NFCInfo.followUpOption = finalOption;
                        contentsStartMachine(machineData);
                    }
                });

                View followUpOption2 = machineInfoLayout.findViewById(R.id.followup_option_2);
                TextView followUpTime2 = followUpOption2.findViewById(R.id.follow_up_time_2);
                followUpTime2.setText(String.format(getString(R.string._min), Integer.toString(followUpOption.followUpTime * 2)));
                TextView followUpCost2 = followUpOption2.findViewById(R.id.follow_up_cost_2);
                followUpCost2.setText(followUpOption.followUpCostMultipleFormatted(2));
                followUpOption2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finalOption.multiplier = 2;
                        NFCInfo.followUpOption = finalOption;
                        contentsStartMachine(machineData);
                    }
                });

                View followUpOption3 = machineInfoLayout.findViewById(R.id.followup_option_3);
                TextView followUpTime3 = followUpOption3.findViewById(R.id.follow_up_time_3);
                followUpTime3.setText(String.format(getString(R.string._min), Integer.toString(followUpOption.followUpTime * 3)));
                TextView followUpCost3 = followUpOption3.findViewById(R.id.follow_up_cost_3);
                followUpCost3.setText(followUpOption.followUpCostMultipleFormatted(3));
                followUpOption3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finalOption.multiplier = 3;
                        NFCInfo.followUpOption = finalOption;
                        contentsStartMachine(machineData);
                    }
                });

                // This auto-cancel also clears the chosen option. It stays pending when a choice
                // moves the dialog to the start prompt, since contentsStartMachine does not clear
                // it; a message screen or a close does.
                clearDismissalTimer();
                dismissalTimer = new Timer();
                // Dismiss Dialog after 30 seconds
                TimerTask dismissalTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NFCInfo.followUpOption = null;
                                dialog.cancel();
                            }
                        });
                    }
                };
                dismissalTimer.schedule(dismissalTimerTask, countDownTime);

                break;
            case 2:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                // Types 2 to 8 share one layout with no choices, an OK button, a payment-made line
                // and the cost; only the prompt differs, and types 5, 7 and 8 insert the option's
                // price at multiple 1.
                messageText.setText(getString(R.string.press_start_on_the_laundry_machine));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
            case 3:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                messageText.setText(getString(R.string.press_the_start_knob_on_the_laundry_machine));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
            case 4:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                messageText.setText(getString(R.string.select_a_cycle_on_the_laundry_machine_to_start));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
            case 5:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                messageText.setText(String.format(getString(R.string.press_start_on_the_laundry_machine_or_tap_again_to_upgrade_the_cycle_for__), followUpOption.followUpCostMultipleFormatted(1)));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
            case 6:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                messageText.setText(getString(R.string.see_the_laundry_machine));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
            case 7:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                messageText.setText(String.format(getString(R.string.tap_again_to_upgrade_the_cycle_for__), followUpOption.followUpCostMultipleFormatted(1)));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
            case 8:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                messageText.setText(String.format(getString(R.string.tap_again_to_upgrade_to_super_cycle_for__), followUpOption.followUpCostMultipleFormatted(1)));
                messageText.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
            default:
                singleFollowUpOption.setVisibility(View.GONE);
                followUpOptionsGroup.setVisibility(View.GONE);
                // Unrecognised types hide the prompt line entirely and show only the payment and
                // cost.
                messageText.setVisibility(View.GONE);
                button.setText(getString(R.string.ok));

                machineInfoMessage.setText(getString(R.string.payment_made));
                costMessage.setText(String.format(getString(R.string.cost_), machineData.userMachineCostFormatted()));
                NFCInfo.followUpOption = null;
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stored for the timers, the indicator lookup, preferences and the review flow, all of
        // which run after attach; before this call the field is null.
        this.context = context;
    }
}

/*
 * Drives a firmware upgrade of a dongle over a shared OpenHandler connection. When the page
 * starts, or when CommService reports a connection, it sends a parameter request with index 0x21.
 * The reply, handled by parameterCallback, yields the device's hardware version, software version
 * and serial number, and showVersionCheckResult compares that version with the bundled firmware's
 * versionCode. An accepted upgrade runs a chain of callbacks: a start command, an erase, then each
 * FirmwareParser segment sent as a store, check-code or update-application message, with each
 * success callback sending the next step and updateStatus reporting progress. OpenHandler's ready
 * flag is set while a download runs, and onStart skips its parameter request while that flag is
 * set.
 */
package com.pellenex.eldupdate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.comm.CommController;
import app.protocol.Packet;
import codec.ppst.PpstCodec;
import app.protocol.message.IndexEntry;
import app.protocol.message.IndexedEntriesMessage;
import app.protocol.message.ShortListMessage;
import app.device.sdk.protocol.message.command.download.FirmwareParser;
import app.protocol.message2.IpPortMessage;
import app.protocol.message2.PacketFrame;
import app.protocol.message2.ScrambledMessage;
import app.protocol.message2.SecureBlockMessage;
import app.protocol.message2.SequenceMessage;
import app.protocol.message2.VariableLengthMessage;
import app.gps.model.ByteUtils;
import com.pellenex.eldupdate.pmp.FrameListener;
import com.pellenex.eldupdate.pmp.PmpFrameReader;
import com.pellenex.eldupgrade.R;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Page that checks the dongle firmware version and upgrades it.
 */
public class UpgradePageFragment extends Fragment {

    private static String TAG = UpgradePageFragment.class.getName();


    /**
     * Static, so the value newInstance stores is shared by every instance of this page; 0 is the
     * only value the shown code checks, to decide whether button6 follows the upgrade button.
     */
    private static int productType;

    /**
     * The OpenHandler singleton, captured when the page is built; the download steps send through
     * this reference while other steps call getInstance directly.
     */
    private OpenHandler downloadController = OpenHandler.getInstance();
    /**
     * Registered in onStart and removed in onStop, in neutralListener and in dismissListener.
     */
    private CommService.ConnectionListener dongleListener = new CommService.ConnectionListener() {
        @Override
        public void onBeforeConnect(CommController.ConnectionType connectionType) {
        }

        @Override
        public void onConnected(CommController.ConnectionType connectionType) {
            // The views are changed through runOnUiThread, so this callback can run on any thread;
            // the status text is cleared because a new link starts with no download in progress.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceNameView.setText("Device :" + CommService.getInstance().getDevice().getName());
                    upgradeButton.setEnabled(true);
                    upgradeButton.setAlpha(1f);
                    statusText = "";
                    statusView.setText(statusText);
                }
            });
            // Requests the same parameter block that onStart requests; parameterCallback handles
            // replies whose index is 0x0021 and runs the version check from them. It is sent with
            // no response callback.
            ShortListMessage boundaryMessage = new ShortListMessage();
            boundaryMessage.setIndex((short) 0x21);
            boundaryMessage.addShort((short) 1);
            OpenHandler.getInstance().send(boundaryMessage, null, false);
        }

        @Override
        public void onError(CommController.ConnectionType connectionType) {
        }

        @Override
        public void onDisconnected(CommController.ConnectionType connectionType) {
            // statusText is cleared on the calling thread so a later updateStatus or onStart
            // starts from an empty text.
            statusText = "";
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceNameView.setText("-");
                    statusView.setText("-");
                    firmwareInfoView.setText("-");
                    upgradeButton.setEnabled(false);
                    upgradeButton.setAlpha(0.5f);
                }
            });
        }
    };
    /**
     * Last progress text; updateStatus writes it on any thread and posts it to statusView, and
     * onStart shows it again when the page returns.
     */
    private String statusText = "";

    private Button upgradeButton;
    private TextView firmwareInfoView;
    private TextView deviceNameView;
    private TextView statusView;


    /**
     * Set in onPause and cleared in onStart; while set, updateStatus keeps statusText current but
     * does not post it to the view.
     */
    private boolean paused;
    private ParamReadHandler parameterCallback;

    private String message;
    private String upgradingMessage = "Upgrading, please do not power off the EZ-ELD dongle until it restarts. This process can take up to 10 minutes.";

    private AlertDialog statusDialog;

    /**
     * Raw resource holding the firmware image; set in onCreateView and opened each time a download
     * is confirmed.
     */
    private int firmwareResId;

    /**
     * Written before the UI runnable is posted and read inside it, so when several calls are
     * queued each runnable applies the latest value.
     */
    private boolean upgradeEnabled;

    private void setUpgradeButtonsEnabled(final boolean enabled) {
        upgradeEnabled = enabled;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // button6 is only touched for product type 0; the upgrade button's clickability
                // and alpha follow the flag for every type.
                if (productType == 0) {
                    getActivity().findViewById(R.id.button6).setClickable(upgradeEnabled);
                }
                getActivity().findViewById(R.id.start_upgrade_button).setClickable(upgradeEnabled);
                Log.d(TAG, "enable: " + upgradeEnabled);
                if (upgradeEnabled) {
                    if (productType == 0) {
                        getActivity().findViewById(R.id.button6).setAlpha(1f);
                    }
                } else {
                    if (productType == 0) {
                        getActivity().findViewById(R.id.button6).setAlpha(0.5f);
                    }
                }
                getActivity().findViewById(R.id.start_upgrade_button).setAlpha(upgradeEnabled ? 1f : 0.5f);
            }
        });
    }

    /**
     * Set true in onStart; while true, each parameter reply runs showVersionCheckResult.
     */
    private boolean checkOnStart = true;
    /**
     * Software version as major*100+minor, taken from the parameter reply and compared with 400
     * and with versionCode.
     */
    private int deviceVersion;
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnDismissListener dismissListener;

    private void showVersionCheckResult() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                // Three outcomes: below 400 the device is a test build and only a message is
                // shown; below versionCode the user is asked to upgrade; otherwise the up-to-date
                // dialog closes the page when dismissed. Example: bytes 18 and 0 give 1800, which
                // equals versionCode 1800, so the device is up to date.
                if(deviceVersion<400){
                    builder = new AlertDialog.Builder(getActivity()).setMessage("A test version of the device was found. Please contact the support team.");
                } else {
                if (deviceVersion < versionCode) {
                    AlertDialog.Builder versionAlert = new AlertDialog.Builder(getActivity());
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining leaves the buttons usable so the user can still
                                    // start an upgrade from the page.
                                    setUpgradeButtonsEnabled(true);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The first parser is used only to count segments for the
                                    // progress percentage; it is replaced by a parser on a fresh
                                    // stream, and only that one is read by sendNextCommand.
                                    InputStream inputStream = getContext().getResources().openRawResource(firmwareResId);
                                    firmwareParser = new FirmwareParser(inputStream);
                                    totalSegments = firmwareParser.getSegmentCount();
                                    inputStream = getContext().getResources().openRawResource(firmwareResId);
                                    firmwareParser = new FirmwareParser(inputStream);
                                    segmentsSent = 0;
                                    startDownload();
                                    break;
                            }
                        }
                    };
                    versionAlert.setMessage("There is a new software version for EZ-ELD, would you like to upgrade now?").setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
                    // Returns before the shared show at the end, so the buttons are not disabled
                    // while the question is open.
                    return;
                }
                // A still-open upgrading dialog from status 4 is closed before the result dialog
                // appears.
                if(statusDialog != null && statusDialog.isShowing()) {
                    statusDialog.dismiss();
                }
                builder = new AlertDialog.Builder(getActivity());
                // Both the Ok button and any other dismissal remove this page's listeners and
                // finish the activity.
                builder.setMessage("The FW of the device is up-to-date.").setNeutralButton("Ok", neutralListener);
                builder.setOnDismissListener(dismissListener);
            }
                builder.show();
                // Runs for the test-version and up-to-date outcomes only, so the upgrade cannot be
                // started after them.
                setUpgradeButtonsEnabled(false);
            }
        });
    }

    /**
     * Path from the upgrade button; it prepares the parser the same way as the Yes button of the
     * version prompt, then starts the download.
     */
    private void confirmUpgrade() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle("Are you sure you want to upgrade to version " + versionName + "?");
        dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputStream inputStream = getContext().getResources().openRawResource(firmwareResId);
                firmwareParser = new FirmwareParser(inputStream);
                totalSegments = firmwareParser.getSegmentCount();
                inputStream = getContext().getResources().openRawResource(firmwareResId);
                firmwareParser = new FirmwareParser(inputStream);
                segmentsSent = 0;
                startDownload();
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * First step of the chain; its success marks OpenHandler ready and sends the erase as command
     * 1, and its failure reports status -1.
     */
    private void startDownload() {
        Log.d(TAG, "Start Download command");
        segmentsSent = 0;

        byte[] buffer = new byte[4];
        buffer[0] = 0;
        buffer[1] = 0;
        buffer[2] = 0;
        buffer[3] = 0;
        IpPortMessage ipPortMessage = new IpPortMessage(buffer, 0);

        OpenHandler.ResponseCallback callback = new OpenHandler.ResponseCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Start Download command OK");
                // Ready stays true until status -1 or 4, and onStart skips its parameter request
                // while it is true.
                OpenHandler.getInstance().setReady(true);
                // erase the data area
                sendNextCommand(1);
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Start Download Fail");
                updateStatus(-1);
            }
        };
        // Disabled before sending so a second tap cannot start a parallel download. Only status -1
        // or 4 re-enables them; a refused start gives -1.
        setUpgradeButtonsEnabled(false);
        downloadController.send(ipPortMessage, callback, true);

    }


    /**
     * Erase reply: on success reports status 1 and sends the first firmware segment through
     * command 2.
     */
    private OpenHandler.ResponseCallback eraseCallback = new OpenHandler.ResponseCallback() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "Erase Data OK");
            updateStatus(1);
            sendNextCommand(2);
        }

        @Override
        public void onFailure() {
            updateStatus(-1);
        }
    };
    /**
     * Update-application reply, the last step: command 5 only logs, then status 4 shows the
     * upgrading dialog and ends the download.
     */
    private OpenHandler.ResponseCallback uraCallback = new OpenHandler.ResponseCallback() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "URA OK");
            sendNextCommand(5);
            updateStatus(4);
        }

        @Override
        public void onFailure() {
            updateStatus(-1);
        }
    };
    private FrameListener eventListener;
    /**
     * Reset each time a check-code message is sent, so the test-frame cancel in eventListener
     * fires at most once per check-code request.
     */
    private boolean testModeNotified = false;
    private int serialNumber;

    /**
     * Request id returned by sendReliable for the pending check-code message; eventListener passes
     * it to cancelRequest.
     */
    private int checkCodeRequestId = 0;

    /**
     * Check-code reply: reports status 3 and sends the next segment through command 4.
     */
    private OpenHandler.ResponseCallback checkCodeCallback = new OpenHandler.ResponseCallback() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "Check Code OK");
            updateStatus(3);
            sendNextCommand(4);
        }

        @Override
        public void onFailure() {
            Log.d(TAG, "Check Code Fail");
            updateStatus(-1);
        }
    };

    private String deviceCode = "";

    /**
     * Store reply: counts the stored segment before updateStatus(2) so the percentage includes it,
     * then sends the next segment through command 3.
     */
    private OpenHandler.ResponseCallback storeCallback = new OpenHandler.ResponseCallback() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "Store Segment OK");
            segmentsSent++;
            updateStatus(2);
            sendNextCommand(3);
        }

        @Override
        public void onFailure() {
            Log.d(TAG, "Store Segment Fail");
            updateStatus(-1);
        }
    };

    // quantity of segments
    private int totalSegments;
    // number of segments sent so far
    private int segmentsSent;


    /**
     * Reader over the firmware resource; each nextSegment call in sendNextCommand advances it by
     * one frame.
     */
    private FirmwareParser firmwareParser;

    /**
     * Shows the progress text for a download step.
     *
     * @param status -1 fail, 0 started, 1 erased, 2 segment stored, 3 code checked, 4 URA done
     */
    private void updateStatus(int status) {
        // Statuses -1 and 4 both end the download: they re-enable the buttons and clear
        // OpenHandler's ready flag, which lets onStart query the device again.
        switch (status) {
            case -1:
                setUpgradeButtonsEnabled(true);
                statusText = "Fail";
                OpenHandler.getInstance().setReady(false);
                break;
            case 3:
                statusText = "Check code OK";
                break;
            case 0:
                statusText = "Start download process";
                OpenHandler.getInstance().setReady(true);
                break;
            case 1:
                statusText = "Clear data area OK";
                break;
            case 4:
                statusText = upgradingMessage;
                setUpgradeButtonsEnabled(true);
                OpenHandler.getInstance().setReady(false);
                showErrorDialog(upgradingMessage);
                break;
            case 2:
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                // Float division keeps the fraction: 3 stored of 12 total gives (3/12)*100 =
                // 25.00%.
                statusText = "Download Segment: " + decimalFormat.format(((float) segmentsSent / totalSegments) * 100f) + "%";
                break;
        }
        // The text is still stored while paused, so the latest step remains in statusText for
        // onStart.
        if (!paused) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(statusText);
                }
            });
        }
    }

    private void showErrorDialog(String message) {
        // The dialog text goes through this field because the runnable reads it only when it runs
        // on the UI thread.
        this.message = message;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(UpgradePageFragment.this.message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // Kept so showVersionCheckResult can dismiss it before showing its own dialog.
                statusDialog = builder.create();
                statusDialog.show();
            }
        });
    }

    /**
     * Send next macromessage
     *
     * @param commandType 1 erase, 2-4 next firmware segment, 5 URA done
     */
    private void sendNextCommand(int commandType) {

        // Erase and update-application reach the shared send at the end with their callbacks;
        // store and check-code send themselves with sendReliable and return.
        Packet macroMessage = null;
        OpenHandler.ResponseCallback callback = null;

        switch (commandType) {
            case 1:
                macroMessage = new SequenceMessage(0);
                Log.d(TAG, "Start Erase Area");
                callback = eraseCallback;
                break;

            case 2:
            case 3:
            case 4:

                // Each call consumes one frame; when it returns null, or the frame type matches
                // none of the three, nothing is sent and the chain stops without a status change.
                byte[] segment = firmwareParser.nextSegment();

                if (segment != null) {
                    final PacketFrame frame = new PacketFrame(segment);
                    // store segment frame
                    if (frame.getType() == -110) {
                        VariableLengthMessage variableMessage = new VariableLengthMessage();
                        variableMessage.setRawPayload(frame.getPayload());
                        macroMessage = variableMessage;

                        Log.d(TAG, "Send Store Segment MSG");
                        // The store goes out with the arguments 30 and 1000, the check code below
                        // with 10 and 60000; only the check-code request id is kept.
                        downloadController.sendReliable(macroMessage, storeCallback, true, 30, 1000);
                    }
                    // check code frame
                    if (frame.getType() == -109) {
                        SecureBlockMessage message = new SecureBlockMessage();
                        message.setPayload(frame.getPayload());
                        macroMessage = message;
                        Log.d(TAG, "Send Check Code MSG");
                        testModeNotified = false;
                        // The id is stored so a test frame seen by eventListener can cancel this
                        // request.
                        checkCodeRequestId = downloadController.sendReliable(macroMessage, checkCodeCallback, true, 10, 60000);
                        Log.d(TAG, "Sended Check Code MSG");
                    }
                    // update application frame
                    if (frame.getType() == -108) {
                        ScrambledMessage scrambledMessage = new ScrambledMessage();
                        macroMessage = scrambledMessage;
                        scrambledMessage.setPayload(frame.getPayload());
                        Log.d(TAG, "Send URA MSG");
                        callback = uraCallback;
                        // Breaks instead of returning so the shared send below sends it with
                        // uraCallback.
                        break;
                    }
                }
                return;
            case 5:
                // Reached from uraCallback after the last step; nothing more is sent.
                Log.d(TAG, "DOWNLOAD_STATUS_URA_OK");
                return;
            default:
                return;
        }
        downloadController.send(macroMessage, callback, true);
    }

    private String versionName;

    /**
     * The product type goes to the static field rather than the empty argument bundle, so it
     * applies to every instance of the page.
     */
    public static UpgradePageFragment newInstance(int newProductType) {
        UpgradePageFragment fragment = new UpgradePageFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        productType = newProductType;
        return fragment;
    }

    private DecimalFormat decimalFormat = new DecimalFormat("#.00");
    /**
     * The pattern gives two fraction digits, such as "18.00", or "18,00" where the locale uses a
     * comma.
     */
    private String versionString = decimalFormat.format(18.0);
    private int versionCode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        firmwareResId = R.raw.el100;
        versionName = versionString;

        // The comma is swapped for a dot so parseFloat accepts the locale-formatted string;
        // "18,00" becomes 18.0, and times 100 gives 1800.
        versionCode = (int) (Float.parseFloat(versionName.replace(',', '.')) * 100);
        Log.d(TAG, "int version:" + versionCode);

        final View view = inflater.inflate(R.layout.fragment_upgrade_page, container, false);
        try {
            getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        upgradeButton = view.findViewById(R.id.start_upgrade_button);
        upgradeButton.setText("Upgrade Dongle to version:" + versionName);
        // Starts disabled; onStart or onConnected enables it once a device is linked.
        upgradeButton.setEnabled(false);
        upgradeButton.setAlpha(0.5f);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUpgrade();
            }
        });

        final TextView betaAlert = view.findViewById(R.id.textViewBetaAlert);
        final MainActivityStoreVersion mainActivity = (MainActivityStoreVersion) getActivity();

        betaAlert.setVisibility(View.INVISIBLE);

        firmwareInfoView = view.findViewById(R.id.button4text2);
        statusView = view.findViewById(R.id.button5text2);
        deviceNameView = view.findViewById(R.id.button6text1);
        // Watches incoming frames; a TEST frame while deviceCode is "0008" or "0006" cancels the
        // pending check-code request once.
        eventListener = new FrameListener() {
            @Override
            public void onFrame(PpstCodec.Message frame) {
                if (frame.getType() == PpstCodec.MessageType.TEST &&
                        (deviceCode.equals("0008") || deviceCode.equals("0006")) &&
                        !testModeNotified) {
                    testModeNotified = true;
                    downloadController.cancelRequest(checkCodeRequestId);
                }
            }
        };


        // Registered here and removed in onDestroyView, or when a result dialog closes the page.
        PmpFrameReader.getInstance().addListener(eventListener);
        neutralListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CommService.getInstance().removeListener(dongleListener);
                PmpFrameReader.getInstance().removeListener(eventListener);
                getActivity().finish();
            }
        };
        dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommService.getInstance().removeListener(dongleListener);
                PmpFrameReader.getInstance().removeListener(eventListener);
                getActivity().finish();
            }
        };

        // Reply to the 0x21 parameter request; replies with other indexes are ignored.
        parameterCallback = new ParamReadHandler() {
            @Override
            public void onParamRead(IndexedEntriesMessage response) {
                Log.d(TAG, "Read parameter response:" + response.getEntryCount());
                List<IndexEntry> paramList = response.getEntries();
                byte[] boot_version = {0, 0, 0, 0, 0, 0, 0, 0};
                if (response.getIndex() == 0x0021) {
                    for (IndexEntry param : paramList) {
                        ByteUtils.toHex(param.getData());
                        // With several entries, the last one sets the version bytes and the serial
                        // number.
                        boot_version = param.getData();
                        byte[] v = {param.getData()[4], param.getData()[5], param.getData()[6], param.getData()[7]};
                        // Bytes 4 to 7 are read big-endian: 00 00 01 02 gives 258.
                        serialNumber = (v[3] & 0xFF) | ((v[2] & 0xFF) << 8) | ((v[1] & 0xFF) << 16) | ((v[0] & 0xFF) << 24);
                    }
                    // Bytes 2 and 3 are shown as the hardware version and bytes 4 and 5 as the
                    // software version; the minor part is padded to two digits, so 18 and 5 show
                    // as SW: 18.05.
                    firmwareInfoView.setText("HW: " + boot_version[2] + "." + boot_version[3] + " | SW: " + boot_version[4] + "." + (String.format("%02d", Integer.valueOf(boot_version[5]))));
                    // Example: bytes 18 and 5 give 1805, which is then compared in
                    // showVersionCheckResult.
                    deviceVersion = boot_version[4] * 100 + boot_version[5];

                    if (checkOnStart) showVersionCheckResult();
                }
            }
        };

        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 is handled, and its result is only logged.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "permissions ok");

                } else {
                    Log.d(TAG, "permissions not  ok");
                }
                return;
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");

        checkOnStart = true;
        CommService.getInstance().addListener(dongleListener);

        // While a download is running OpenHandler is ready, so the page neither registers the
        // parameter handler nor queries the device again.
        if (!OpenHandler.getInstance().isReady()) {
            OpenHandler.getInstance().addResponseHandler(parameterCallback);
            if (CommService.getInstance().isLinked()) {
                Log.d(TAG, "device :" + CommService.getInstance().getDevice().getName());
                deviceNameView.setText("Device :" + CommService.getInstance().getDevice().getName());
                ShortListMessage boundaryMessage = new ShortListMessage();
                boundaryMessage.setIndex((short) 0x21);
                boundaryMessage.addShort((short) 1);
                OpenHandler.getInstance().send(boundaryMessage, null, false);
                upgradeButton.setEnabled(true);
                upgradeButton.setAlpha(1f);
            } else {
                upgradeButton.setEnabled(false);
                upgradeButton.setAlpha(0.5f);
                deviceNameView.setText("-");
            }
            // Shows the last stored progress text, which updateStatus may have set while the page
            // was paused.
            statusView.setText(statusText);
        }
        // Cleared after the handler is registered, so status updates reach the view again.
        paused = false;
        super.onStart();
    }

    @Override
    public void onStop() {
        CommService.getInstance().removeListener(dongleListener);
        // A page replaced before it resumed is stopped without onPause, so its handler goes here too.
        OpenHandler.getInstance().removeResponseHandler(parameterCallback);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The frame reader outlives this page, so the page's listener leaves with its view.
        PmpFrameReader.getInstance().removeListener(eventListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // Parameter replies are not handled while paused; onStart registers the handler again.
        OpenHandler.getInstance().removeResponseHandler(parameterCallback);
        paused = true;
        super.onPause();
    }
}

/*
 * Hosts the app's screens in one content frame and switches between them on Bluetooth connection
 * events. onCreate holds a screen wake lock, reads settings, sets up the shared CommService and
 * OpenHandler, asks for location and Bluetooth permissions, and registers a connection listener
 * that updates two action-bar items and can request a sequence value, which eldListener later
 * hands to OpenHandler. onCreateOptionsMenu sets those items and shows the connection screen;
 * after that, each connect opens the update screen, or leaves updatePending for onResume while
 * stopped. onDestroy undoes the setup: it frees the wake lock, removes the handler, shuts down
 * OpenHandler and disconnects and destroys CommService.
 */
package com.pellenex.eldupdate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import app.comm.CommController;
import app.protocol.message.IndexEntry;
import app.protocol.message.IndexedEntriesMessage;
import app.protocol.message.ShortListMessage;
import app.gps.model.ByteUtils;

import com.pellenex.eldupgrade.R;

import java.util.List;

public class MainActivityStoreVersion extends AppCompatActivity {
  private static final boolean isFullBuild = "".equals("full");
  /**
   * The full class name, used both as the log tag and as the wake lock's tag.
   */
  private static String logTag = MainActivityStoreVersion.class.getName();
  private Activity activity;
  private Thread updateThread = null;
  
  /**
   * Package info of another installed app; it stays null when that app isn't installed, and then
   * onStart shows no dialog.
   */
  private PackageInfo packageInfo;
  private String versionName;

  /**
   * Set at the end of onCreate; onConnected sends the sequence request through it.
   */
  private OpenHandler eldCommunicator;

  private Settings deviceSettings;

  protected PowerManager.WakeLock wakeLock;
  /**
   * Created on the main thread in onCreate, so the blink loop's runnables run there.
   */
  private Handler handler;

  private CommService.ConnectionListener connectionListener;
  private ParamReadHandler eldListener;
  private CommService connectionManager;

  /** When true -- show extra diagnostic messages on various events */
  private boolean debugEnabled = false;

  private MenuItem connectionStatusItem;
  private MenuItem connectionIconItem;

  /**
   * Guarded by this activity: true from onStart to onStop, the only time a fragment transaction
   * may be committed.
   */
  private boolean started;
  /** A connect that came in while stopped: onResume then opens the update screen. */
  private boolean updatePending;

  private int grayIcon = R.drawable.ic_bluetooth_gray_24dp;
  private int dimIcon = R.drawable.ic_bluetooth_light_gray_24dp;

  /**
   * Flips between grayIcon and dimIcon while the icon blinks.
   */
  private int currentIcon = grayIcon;

  /**
   * Together with blinkIcon this makes a loop: blinkIcon runs 500 ms later and posts itself again.
   */
  private void scheduleIconBlink() {
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        blinkIcon();
      }
    }, 500);
  }

  private void blinkIcon() {
    // The loop ends on its own once CommService is gone or no longer active. For example, the icon
    // goes from gray to dim at 500 ms and back to gray at 1000 ms.
    if (CommService.getInstance() != null && CommService.getInstance().isActive()) {
      if (currentIcon == grayIcon) {
        currentIcon = dimIcon;
      } else {
        currentIcon = grayIcon;
      }

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          connectionIconItem.setIcon(currentIcon);
        }
      });

      scheduleIconBlink();
    }
  }

  private void closeApp() {
    finish();
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
    // Back closes an open drawer first and leaves the activity only when the drawer is shut.
    if(drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      packageInfo = null;

      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, logTag);
      // Held for the activity's whole life and released once in onDestroy.
      wakeLock.acquire();

      try {
        // Its versionCode decides in onStart whether to show the plain reminder or the dialog that
        // closes the app.
        packageInfo = getPackageManager().getPackageInfo("com.pellenex.eld",0);
      } catch(PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      if(packageInfo != null) {

        versionName = packageInfo.versionName;

        if ( debugEnabled ) {
          Log.d(logTag, "Version name:" + packageInfo.versionName + " | version code:"+packageInfo.versionCode);
        }
      }

      // Open settings
      deviceSettings = new Settings(this);

      // Read PIN on non-full builds
      if (!isFullBuild) {
        // getReadPin is checked in onConnected, so this makes every connect send the sequence
        // request.
        deviceSettings.setReadPin(true);
        deviceSettings.setEnableBuffer(false);
      }

      // init must come before getInstance; CommService.destroy in onDestroy ends it.
      CommService.init(this);
      connectionManager = CommService.getInstance();

      setContentView(R.layout.activity_main_store_version);

      Toolbar topToolbar = findViewById(R.id.toolbar);
      setSupportActionBar(topToolbar);

      handler = new Handler();

      // Registered in onStart and removed in onDestroy. It acts only on index 32, the index
      // onConnected asks for, and it needs at least one entry, because get(0) throws on an empty
      // list.
      eldListener = new ParamReadHandler() {
        @Override
        public void onParamRead(IndexedEntriesMessage indexedEntriesMessage) {
          List<IndexEntry> list = indexedEntriesMessage.getEntries();
          int index = indexedEntriesMessage.getIndex();

          if ( index == 32 ) {
           // The first entry's bytes become an int that OpenHandler takes as its next sequence
           // number.
           final int nextSequenceNumber = ByteUtils.toInt(list.get(0).getData());
            if ( debugEnabled ) Log.d(logTag, "Read PIN: " + ByteUtils.toHexSpaced(list.get(0).getData()));

            OpenHandler.getInstance().setSequence(nextSequenceNumber);
          }
        }
      };

        // Each of the three permissions is checked and asked for in its own request, so the user
        // may see up to three prompts.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.ACCESS_FINE_LOCATION)) {

          } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    257);
          }
        } else {
          if ( debugEnabled ) Log.d("Main","Manifest.permission.BLUETOOTH)== PackageManager.ACCESS_COARSE_LOCATION");
          // permission has been granted, continue as usual
        }


      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.BLUETOOTH)
              != PackageManager.PERMISSION_GRANTED) {

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.BLUETOOTH)) {

        } else {
          // No explanation needed, we can request the permission.
          ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.BLUETOOTH},
                  57005);
        }
      } else {
        if ( debugEnabled ) Log.d("Main","Manifest.permission.BLUETOOTH)== PackageManager.PERMISSION_GRANTED");
          // permission has been granted, continue as usual
      }

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED) {

          if ( debugEnabled ) Log.d("Main","Manifest.permission.BLUETOOTH_ADMIN)!= PackageManager.PERMISSION_GRANTED");

          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.BLUETOOTH_ADMIN)) {

          } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                    57005);
          }
        } else {
          if ( debugEnabled ) Log.d("Main","Manifest.permission.BLUETOOTH_ADMIN)== PackageManager.BLUETOOTH_ADMIN");
          // permission has been granted, continue as usual
        }

      // Changes to the menu items go through runOnUiThread, because views may only be touched on
      // the main thread.
      connectionListener = new CommService.ConnectionListener() {
        @Override
        public void onBeforeConnect(CommController.ConnectionType type) {
          if ( debugEnabled ) Log.d(logTag,"Connecting");

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              connectionStatusItem.setTitle(R.string.connecting);
            }
          });
        }

        @Override
        public void onConnected(CommController.ConnectionType type) {

          // The request holds index 32 and the single short 1; its reply comes back through
          // eldListener.
          if (deviceSettings.getReadPin()) {
            ShortListMessage reqSeq = new ShortListMessage();
            reqSeq.setIndex((short) 32);
            reqSeq.addShort((short) 1);
            eldCommunicator.send(reqSeq, null, false);
          }

          // Both log lines read getInstance() again, so they need CommService to be set up until
          // onDestroy destroys it.
          if ( debugEnabled ) Log.d(logTag, "onConnect: " + CommService.getInstance().isLinked());
          runOnUiThread(new Runnable() {
            @Override
            public void run() {

              connectionStatusItem.setTitle(R.string.connected);
              connectionIconItem.setIcon(R.drawable.ic_bluetooth_green_24dp);

            }
          });
          // Switches to the update screen for every connect, including reconnects after a retry.
          // The commit only schedules the switch on the main thread; while stopped, onResume does it.
          synchronized (MainActivityStoreVersion.this) {
            if (started) {
              navigateTo(R.id.nav_update);
            } else {
              updatePending = true;
            }
          }
        }

        @Override
        public void onError(CommController.ConnectionType type) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              connectionStatusItem.setTitle(R.string.disconnected);
              connectionIconItem.setIcon(R.drawable.ic_bluetooth_gray_24dp);
            }
          });
        }

        @Override
        public void onDisconnected(CommController.ConnectionType type) {
          if ( debugEnabled ) Log.d(logTag,"onDisconnect: "+ CommService.getInstance().isLinked());

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // While CommService retries, the status reads connecting and the icon blinks;
              // otherwise it stays gray and disconnected.
              if ( connectionManager.isRetrying() ) {
                connectionStatusItem.setTitle(R.string.connecting);
                // One blink loop at a time: a loop already going is replaced.
                handler.removeCallbacksAndMessages(null);
                scheduleIconBlink();
              } else {
                connectionStatusItem.setTitle(R.string.disconnected);
                connectionIconItem.setIcon(R.drawable.ic_bluetooth_gray_24dp);
              }
            }
          });
        }
      };

      // Added once in onCreate and removed in onDestroy before CommService is destroyed.
      connectionManager.addListener(connectionListener);
      eldCommunicator = OpenHandler.getInstance();

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    LayoutInflater inflater = LayoutInflater.from(MainActivityStoreVersion.this);
    inflater.inflate(R.layout.custom_actionbar, null);

    getMenuInflater().inflate(R.menu.main2, menu);

    // These are the items the connection callbacks update, so they are null until the menu is
    // created.
    connectionStatusItem = menu.findItem(R.id.connection_status);
    connectionIconItem = menu.findItem(R.id.connection_icon);

    activity = this;
    // Shows the connection screen each time the menu is created.
    navigateTo(R.id.nav_connection);

    if ( getSupportActionBar() != null) {
      String title = (String) getSupportActionBar().getTitle();
      getSupportActionBar().setTitle(title);
    }

    return true;
  }

  @Override
  protected void onDestroy() {
    wakeLock.release();

    if ( debugEnabled ) Log.d(logTag, "onDestroy");

    // The thread is interrupted only while it is still running, and the field is cleared after
    // that.
    if ( updateThread != null && updateThread.isAlive() ) {
      updateThread.interrupt();
      updateThread = null;
    }

    // eldListener is removed before OpenHandler shuts down, and the connection listener is removed
    // before CommService is destroyed.
    OpenHandler.getInstance().removeResponseHandler(eldListener);

    OpenHandler.getInstance().shutdown();

    // Disconnects only when a link exists or a connection is under way.
    if ( CommService.getInstance().isLinked() || CommService.getInstance().isActive() ) {
      CommService.getInstance().disconnect();
    }

    CommService.getInstance().removeListener(connectionListener);
    CommService.destroy();

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle action bar item clicks here.
      int id = item.getItemId();

      //noinspection SimplifiableIfStatement
      if (id == R.id.action_settings) {
          // The settings item counts as handled, though nothing is done with it.
          return true;
      }

      return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    if ( debugEnabled ) Log.d(logTag,"onStart");

    super.onStart();

    synchronized (this) {
      // Set under the same lock that onConnected takes, so a connect sees either started or
      // updatePending, never neither.
      started = true;
    }

    // Paired with removeResponseHandler in onDestroy.
    OpenHandler.getInstance().addResponseHandler(eldListener);
    if(packageInfo != null){

      DialogInterface.OnClickListener listener = null;
      AlertDialog.Builder builder = new AlertDialog.Builder(this).
              setMessage("Please be sure that the EZ ELD driver application is closed before continuing.");

      // With a versionCode below 171 the message is replaced and Ok closes the activity; from 171
      // up the reminder's Ok listener is null and only closes the dialog. For example, 170 closes
      // the app and 171 just shows the reminder.
      if(packageInfo.versionCode < 171) {

        listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            closeApp();
          }
        };
        builder = new AlertDialog.Builder(this).
                setMessage( "\"Attention! \n\nThis Update requires a newer version of the EZ-ELD Driver App to work. " +
                        "Please download the latest EZ-ELD driver app from Google\'s Play Store and then run the EZ-ELD Update again.\"");

      }

        builder.setPositiveButton("Ok", listener)
                .show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // After the screens resumed, so the one replaced is paused as it goes.
    synchronized (this) {
      // The flag is cleared under the lock before navigating, so a deferred connect opens the
      // update screen only once.
      if (updatePending) {
        updatePending = false;
        navigateTo(R.id.nav_update);
      }
    }
  }

  @Override
  public void onStop() {
    if ( debugEnabled ) Log.d(logTag, "onStop");

    synchronized (this) {
      // Cleared before super.onStop, so from here on a connect is deferred through updatePending.
      started = false;
    }
    super.onStop();
  }

  /**
   * Maps a menu id to a new screen and puts it in the content frame with replace; nav_quit
   * finishes the activity without a transaction, and any other id does nothing.
   */
  public void navigateTo(int id) {
    getString(R.string.app_name);
    Fragment fragment = null;
    if(id == R.id.nav_update) {
      // update
      fragment = UpgradePageFragment.newInstance(1);

    } else if(id == R.id.nav_connection) {
      // connection screen
      fragment = new BluetoothFragment();
    } else if(id == R.id.nav_quit) {
      finish();
    }

    // if fragment is defined, load the fragment
    if(fragment != null) {
      FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.content_frame, fragment);
      // No back stack entry is added, so Back doesn't bring back the screen that was replaced.
      ft.commit();
    }
  }
}

/*
 * Lets the user choose, separately for order notifications and for other notifications, whether to
 * vibrate and which notification sound to play. Every choice is stored in the "prefs" shared
 * preferences. onCreate loads the stored values into two switches and two text views, then
 * attaches listeners that write each switch change back at once. Tapping a sound row opens the
 * system ringtone picker with request code 1 (orders) or 2 (others). onActivityResult uses that
 * code to pick which pair of URI and title keys to update.
 */
package kg.app21;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

public class NotiSettingsAcitivty extends AppCompatActivity {
  /**
   * Kept as a field so the anonymous listeners and handlers can pass the activity as a Context.
   */
  private Context context = this;
  private SharedPreferences prefs;

  private SwitchCompat orderVibrateSwitch;
  private SwitchCompat othersVibrateSwitch;

  private TextView orderRingtoneText;
  private TextView othersRingtoneText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_noti_settings);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    setTitle(R.string.notifications);

    // Must run before the preference reads below, because they write into the views that initViews
    // looks up.
    initViews();

    prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);

    // A missing key counts as enabled, so a fresh install starts with vibration on for both kinds.
    if (prefs.getBoolean("settings_noti_order_vibrate", true)) {
      orderVibrateSwitch.setChecked(true);
    } else {
      orderVibrateSwitch.setChecked(false);
    }

    // The stored title is shown only when it is non-empty; otherwise the text view keeps the text
    // the layout gives it.
    String ringtoneDefaultTitle = prefs.getString("settings_noti_order_ringtone_title", "");
    if (!ringtoneDefaultTitle.equals("")) {
      orderRingtoneText.setText(prefs.getString("settings_noti_order_ringtone_title", ""));
    }

    if (prefs.getBoolean("settings_noti_others_vibrate", true)) {
      othersVibrateSwitch.setChecked(true);
    } else {
      othersVibrateSwitch.setChecked(false);
    }

    String ringtoneDefaultTitle2 = prefs.getString("settings_noti_others_ringtone_title", "");
    if (!ringtoneDefaultTitle2.equals("")) {
      othersRingtoneText.setText(prefs.getString("settings_noti_others_ringtone_title", ""));
    }

    // Listeners are attached only after the initial setChecked calls, so restoring the saved state
    // does not trigger a redundant write.
    orderVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
          prefs.edit().putBoolean("settings_noti_order_vibrate", true).apply();
        } else {
          prefs.edit().putBoolean("settings_noti_order_vibrate", false).apply();
        }
      }
    });

    othersVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
          prefs.edit().putBoolean("settings_noti_others_vibrate", true).apply();
        } else {
          prefs.edit().putBoolean("settings_noti_others_vibrate", false).apply();
        }
      }
    });


  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The Up arrow closes the screen; the event is still passed on to the superclass.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * text_1/switch_1 belong to orders and text_2/switch_2 to others, matching how onCreate and
   * onActivityResult use these fields.
   */
  private void initViews() {
    orderRingtoneText = (TextView) findViewById(R.id.text_1);
    orderVibrateSwitch = (SwitchCompat) findViewById(R.id.switch_1);

    othersRingtoneText = (TextView) findViewById(R.id.text_2);
    othersVibrateSwitch = (SwitchCompat) findViewById(R.id.switch_2);
  }

  public void clickPickRingtoneOrders(View v) {
    // The picker hides the silent option and offers the system default. If a URI was saved before,
    // it is passed as the current selection so the picker opens on it. Request code 1 routes the
    // result to the orders branch of onActivityResult.
    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    if (!prefs.getString("settings_noti_order_ringtone_uri", "").equals("")) {
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
              Uri.parse(prefs.getString("settings_noti_order_ringtone_uri", "")));
    }
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));

    startActivityForResult(intent, 1);
  }


  /**
   * Same as clickPickRingtoneOrders, but it reads the others URI key and uses request code 2.
   */
  public void clickPickRingtoneOthers(View v) {
    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    if (!prefs.getString("settings_noti_others_ringtone_uri", "").equals("")) {
      intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
              Uri.parse(prefs.getString("settings_noti_others_ringtone_uri", "")));
    }
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));

    startActivityForResult(intent, 2);
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // A cancelled picker returns another result code and leaves both the preferences and the
    // labels untouched.
    if (resultCode == RESULT_OK) {
      Uri uri = null;
      Ringtone ringtone = null;
      String title = null;
      SharedPreferences.Editor editor = null;

      switch (requestCode) {
        case 1:
          uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          ringtone = RingtoneManager.getRingtone(this, uri);
          title = ringtone.getTitle(this);
          // Without this check, the system default notification URI would be labelled with the
          // title of the sound it currently points to. Instead it is stored with the localized
          // default label.
          if (uri.toString().equals("content://settings/system/notification_sound")) {
            title = getString(R.string.str_default);
          }
          editor = prefs.edit();
          // The URI and title are saved together: the URI preselects the picker next time, and the
          // title lets onCreate show the label without resolving the ringtone again.
          editor.putString("settings_noti_order_ringtone_uri", uri.toString());
          editor.putString("settings_noti_order_ringtone_title", title);
          editor.apply();
          orderRingtoneText.setText(title);
          break;
        case 2:
          uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
          ringtone = RingtoneManager.getRingtone(this, uri);
          title = ringtone.getTitle(this);
          if (uri.toString().equals("content://settings/system/notification_sound")) {
            title = getString(R.string.str_default);
          }
          editor = prefs.edit();
          editor.putString("settings_noti_others_ringtone_uri", uri.toString());
          editor.putString("settings_noti_others_ringtone_title", title);
          editor.apply();
          othersRingtoneText.setText(title);
          break;
      }
    }
  }

}

/*
 * Runs the settings page the way a host would. A plain activity calls start, Robolectric launches
 * the intent that start queued, and the main looper is advanced so the page's posted work runs. It
 * then prints the title, each switch row's visibility and state, the battery tip and the finish
 * button. The pre and simple flags come from system properties, and an absent property reads as
 * false.
 */
package com.ixlerex.pluginamap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.dcloud.feature.weex_switch.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

// The host's part, with Robolectric as the Android host: a host activity opens the page and prints
// what it shows. Run: mvn -q test -Dtest=HostExample -Dpre=true -Dsimple=false
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void openThePage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingPageActivity.start(host, Boolean.getBoolean("pre"), Boolean.getBoolean("simple"));
        // getNextStartedActivity returns the intent recorded from the host's startActivity, so the
        // page is built with the extras that start put in.
        SettingPageActivity page = Robolectric.buildActivity(SettingPageActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Runs main-looper tasks due within one second, so the printed switch states reflect
        // checks the page posts after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("title: " + page.getTitle());
        printRow(page.findViewById(R.id.switch1Container), page.findViewById(R.id.switch1));
        printRow(page.findViewById(R.id.switch2Container), page.findViewById(R.id.switch2));
        SwitchButton switch3 = page.findViewById(R.id.switch3);
        // This row is read through the switch's parent because switch3 is located only by its own
        // id.
        printRow((View) switch3.getParent(), switch3);
        System.out.println("battery tips: " + ((TextView) page.findViewById(R.id.switch2SettingText)).getText());
        TextView okBtn = page.findViewById(R.id.okBtn);
        System.out.println("finish button: " + okBtn.getText() + " (" + shown(okBtn) + ")");
    }

    private static void printRow(View row, SwitchButton switchButton) {
        System.out.println(switchButton.getText() + ": row " + shown(row) + ", switch " + (switchButton.isChecked() ? "on" : "off"));
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}

package com.dorlanex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlanex.toast.CustomToastModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class CustomToastModuleTest {

  private static String shownText(int textViewId) {
    shadowOf(Looper.getMainLooper()).idle();
    Toast toast = ShadowToast.getLatestToast();
    assertEquals(Gravity.BOTTOM, toast.getGravity());
    // Every kind of toast shares bottom gravity with this offset.
    assertEquals(300, toast.getYOffset());
    return ((TextView) toast.getView().findViewById(textViewId)).getText().toString();
  }

  @Test
  public void eachKindPutsTheMessageIntoItsLayoutAtTheBottom() throws Exception {
    CustomToastModule toast = new ReactBridge().module("CustomToast");

    toast.show("Order placed", Toast.LENGTH_LONG);
    assertEquals("Order placed", shownText(R.id.textViewWarning));
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

    toast.showError("Card declined", Toast.LENGTH_SHORT);
    assertEquals("Card declined", shownText(R.id.textViewError));
    assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

    toast.showWarning("Store closes soon", Toast.LENGTH_LONG);
    // Warnings use the same layout and text view as show, not the error one.
    assertEquals("Store closes soon", shownText(R.id.textViewWarning));
    // One toast per call, so three in all.
    assertEquals(3, ShadowToast.shownToastCount());

    // The Toast durations are exported so JavaScript can pass them back to show.
    assertEquals(Toast.LENGTH_SHORT, toast.getConstants().get("SHORT"));
    assertEquals(Toast.LENGTH_LONG, toast.getConstants().get("LONG"));
  }
}

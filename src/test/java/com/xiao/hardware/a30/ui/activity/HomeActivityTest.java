package com.xiao.hardware.a30.ui.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.xiao.hardware.a30.PhoneSupport;
import com.xiao.hardware.a30.R;

import org.junit.Test;

public class HomeActivityTest extends PhoneSupport {

    @Test
    public void startsWithTheMenuLabelled() {
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals("Gallery", ((TextView) home.findViewById(R.id.home_gallery_text)).getText().toString());
    }
}

package com.talvivan.sd;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {

	@Test
	public void theSdPathComesFromTheBrandAndModel() {
		ShadowBuild.setBrand("samsung");
		ShadowBuild.setModel("SHV-E250S");
		// with no /system/etc/vold.fstab, the table decides
		assertEquals("/storage/extSdCard", new PhoneInfo().getuSDPath());
		ShadowBuild.setBrand("lge");
		assertEquals("mnt/sdcard/_ExternalSD", new PhoneInfo().getSD_usrMountPath());
	}

	@Test
	public void externalSizesAreUnknownWhileNotMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(-1, PhoneInfo.getExteranlMemorySize());
		assertEquals(-1, PhoneInfo.getExteranlMemoryAvailableSize());
	}
}

/*
 * Checks, under Robolectric with a shadowed Build brand and model, how PhoneInfo picks the SD path
 * from a brand-model table or from mount-table text, and that external sizes are -1 while
 * unmounted.
 */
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
		// Only the brand changes here; the model stays as set above.
		ShadowBuild.setBrand("lge");
		assertEquals("mnt/sdcard/_ExternalSD", new PhoneInfo().getSD_usrMountPath());
	}

	/**
	 * Overrides getSystem_SDMountPath so the given string is parsed as the mount table, with no
	 * file needed.
	 */
	private static PhoneInfo withMountTable(String table) {
		return new PhoneInfo() {
			@Override
			public String getSystem_SDMountPath() {
				return table;
			}
		};
	}

	@Test
	public void theMountTableIsReadWithoutItsMarkerOrLastNewline() {
		ShadowBuild.setBrand("samsung");
		ShadowBuild.setModel("SHV-E250S");
		// The table has no sdcard entry, so the brand-model table value is kept.
		assertEquals("/storage/extSdCard", withMountTable("dev_mount usb /mnt/usb auto\n").getuSDPath());
		assertEquals("/storage/sdcard1", withMountTable("dev_mount sdcard /storage/sdcard1 auto /dev").getuSDPath());
		// With two sdcard entries, the later mount point is the one expected.
		assertEquals("/mnt/ext", withMountTable("dev_mount sdcard /storage/sdcard0 17 /dev\ndev_mount sdcard1 /mnt/ext 1 /dev").getuSDPath());
		ShadowBuild.setBrand("lge");
		assertEquals("/mnt/ext", withMountTable("dev_mount extsdcard /mnt/ext auto").getuSDPath());
	}

	@Test
	public void externalSizesAreUnknownWhileNotMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(-1, PhoneInfo.getExteranlMemorySize());
		assertEquals(-1, PhoneInfo.getExteranlMemoryAvailableSize());
	}
}

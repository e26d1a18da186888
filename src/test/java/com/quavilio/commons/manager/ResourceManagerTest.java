/*
 * Reads test assets through getAssets in each ResourceType and checks the form of what comes back:
 * text, parsed properties, a deserialized object, a decoded image and a raw stream.
 */
package com.quavilio.commons.manager;

import static com.quavilio.commons.manager.ResourceManager.getAssets;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.quavilio.commons.HttpRobolectricRunner;
import com.quavilio.commons.manager.ResourceManager.ResourceType;

import java.io.InputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HttpRobolectricRunner.class)
public class ResourceManagerTest {

	@Test
	public void readsAnAssetInEachForm() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("k=v", getAssets(context, "a.txt", ResourceType.STRING));
		// The same a.txt text, k=v, parsed as Properties maps k to v.
		assertEquals("v", ((Properties) getAssets(context, "a.txt", ResourceType.PROPERTIES)).getProperty("k"));
		assertEquals("s", getAssets(context, "o.ser", ResourceType.OBJECT));
		assertEquals(1, ((BitmapDrawable) getAssets(context, "i.png", ResourceType.DRAWABLE)).getBitmap().getWidth());
		// The caller owns the returned stream, so try-with-resources closes it.
		try (InputStream in = (InputStream) getAssets(context, "a.txt", ResourceType.STREAM)) {
			assertEquals('k', in.read());
		}
		// A missing asset or an empty name yields null rather than throwing.
		assertNull(getAssets(context, "none.txt", ResourceType.STRING));
		assertNull(getAssets(context, "", ResourceType.STRING));
	}

}

package jni.acr;

import static jni.acr.GnsdkAcr.*;
import static org.junit.Assert.*;

import jni.manager.GnsdkHandle;
import org.junit.BeforeClass;
import org.junit.Test;

public class GnsdkAcrTest {

	@BeforeClass
	public static void load() {
		System.loadLibrary("gnsdk_acr");
	}

	@Test
	public void versionAndBuildDate() {
		assertFalse(gnsdk_acr_get_version().isEmpty());
		assertFalse(gnsdk_acr_get_build_date().isEmpty());
	}

	@Test
	public void initializeRefusesWithoutLicence() {
		assertNotEquals(0, gnsdk_acr_initialize(new byte[] { 1 }));
		assertNotEquals(0, gnsdk_acr_shutdown());
	}

	@Test
	public void createAndRelease() {
		GnsdkHandle query = new GnsdkHandle();
		assertEquals(0, gnsdk_acr_query_create(null, null, null, query));
		assertNotNull(query.handle);
		assertEquals(0, gnsdk_acr_query_release(query.handle));
		assertNotEquals(0, gnsdk_acr_query_release(query.handle));
		assertNotEquals(0, gnsdk_acr_query_create(null, null, null, null));
	}

	@Test
	public void options() {
		GnsdkHandle query = new GnsdkHandle();
		gnsdk_acr_query_create(null, null, null, query);
		String[] value = { "untouched" };
		assertEquals(0, gnsdk_acr_query_option_set(query.handle, GNSDK_ACR_OPTION_LOOKUP_CACHE_ONLY, "true"));
		assertEquals(0, gnsdk_acr_query_option_set(query.handle, GNSDK_ACR_OPTION_OPTIMIZE, GNSDK_ACR_VALUE_OPTIMIZE_FOR_SPEED));
		assertNotEquals(0, gnsdk_acr_query_option_get(query.handle, GNSDK_ACR_OPTION_QUERY_BATCHSIZE, value));
		assertEquals("untouched", value[0]);
		assertEquals(0, gnsdk_acr_query_option_get(query.handle, GNSDK_ACR_OPTION_LOOKUP_CACHE_ONLY, value));
		assertEquals("true", value[0]);
		assertEquals(0, gnsdk_acr_query_option_set(query.handle, GNSDK_ACR_OPTION_OPTIMIZE, GNSDK_ACR_VALUE_OPTIMIZE_FOR_ACCURACY));
		assertEquals(0, gnsdk_acr_query_option_get(query.handle, GNSDK_ACR_OPTION_OPTIMIZE, value));
		assertEquals(GNSDK_ACR_VALUE_OPTIMIZE_FOR_ACCURACY, value[0]);
		assertNotEquals(0, gnsdk_acr_query_option_get(query.handle, GNSDK_ACR_OPTION_OPTIMIZE, new String[0]));
		gnsdk_acr_query_release(query.handle);
	}
}

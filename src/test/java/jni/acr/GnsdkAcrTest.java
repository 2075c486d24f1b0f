/*
 * JUnit tests that check the GnsdkAcr bindings against the loaded native library. Recorder creates
 * a query with itself as the callbacks and { 7 } as the callback data, then inits a mono stream at
 * RATE. It logs each callback as a string, so tests can assert on the order and content of
 * callbacks. tone builds sine PCM for those streams, and the other tests check return codes for
 * version, init, release, options, waiting and bad input.
 */
package jni.acr;

import static jni.acr.GnsdkAcr.*;
import static jni.acr.GnsdkAcr.gnsdk_acr_audio_alg_t.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import jni.manager.GnsdkHandle;
import org.junit.BeforeClass;
import org.junit.Test;

public class GnsdkAcrTest {

	/**
	 * Shared by tone and every stream init; tone's byte count and phase are computed from it.
	 */
	static final int RATE = 11025;

	/** Records each callback as "status len_audio message" or "result source confidence data". */
	static class Recorder extends ArrayList<String> implements gnsdk_acr_callbacks_t {
		/**
		 * Field initializers run before the constructor body, so the query exists before
		 * init_audio_stream is called on it.
		 */
		final byte[] query = create(this);
		/**
		 * Overwritten by each status callback, so it holds only the latest callback_data and
		 * query_data pair.
		 */
		byte[][] passed_back;

		Recorder(int fp_algo) {
			// Every Recorder stream is mono at RATE; only the algorithm varies between tests.
			assertEquals(0, gnsdk_acr_query_init_audio_stream(query, RATE, 1, 1, fp_algo));
		}

		void write(byte[]... parts) {
			for (byte[] pcm : parts)
				assertEquals(0, gnsdk_acr_query_write_audio_data(query, pcm, pcm.length, 0));
		}

		public void callback_status_fn(byte[] callback_data, byte[] query_data, int query_status, int len_audio,
				int status_code, float percent_complete, int detail, String status_msg) {
			passed_back = new byte[][] { callback_data, query_data };
			add(query_status + " " + len_audio + " " + status_msg);
		}

		public void callback_result_fn(byte[] callback_data, byte[] query_data, GnsdkHandle result_data,
				int match_source, int result_number, float confidence) {
			// A null result_data is logged as the text "null", which the expected patterns match.
			add("result " + match_source + " " + confidence + " " + (result_data == null ? null : new String(result_data.handle)));
		}
	}

	static byte[] tone(int seconds, int amplitude) {
		// Two bytes per mono 16-bit sample, so tone(3, 9000) is 3 * 11025 * 2 = 66150 bytes.
		ByteBuffer pcm = ByteBuffer.allocate(seconds * RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
		while (pcm.hasRemaining())
			pcm.putShort((short) (amplitude * Math.sin(pcm.position() * Math.PI * 440 / RATE)));
		return pcm.array();
	}

	static byte[] create(Recorder recorder) {
		GnsdkHandle query = new GnsdkHandle();
		// The { 7 } callback data is what toneIsFingerprintedThenMatchesLocally expects to get
		// back.
		assertEquals(0, gnsdk_acr_query_create(null, recorder, new byte[] { 7 }, query));
		return query.handle;
	}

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
		byte[] query = create(null);
		assertEquals(0, gnsdk_acr_query_release(query));
		// A second release of the same handle must fail, and so must a create with all-null
		// arguments.
		assertNotEquals(0, gnsdk_acr_query_release(query));
		assertNotEquals(0, gnsdk_acr_query_create(null, null, null, null));
	}

	@Test
	public void options() {
		byte[] query = create(null);
		String[] value = { "untouched" };
		assertEquals(0, gnsdk_acr_query_option_set(query, GNSDK_ACR_OPTION_LOOKUP_CACHE_ONLY, "true"));
		// The return codes of these two sets are not checked; only the later accuracy value is
		// expected back.
		gnsdk_acr_query_option_set(query, GNSDK_ACR_OPTION_OPTIMIZE, GNSDK_ACR_VALUE_OPTIMIZE_FOR_SPEED);
		gnsdk_acr_query_option_set(query, GNSDK_ACR_OPTION_OPTIMIZE, GNSDK_ACR_VALUE_OPTIMIZE_FOR_ACCURACY);
		// A failing get must leave value[0] unchanged.
		assertNotEquals(0, gnsdk_acr_query_option_get(query, "unset", value));
		assertEquals("untouched", value[0]);
		assertEquals(0, gnsdk_acr_query_option_get(query, GNSDK_ACR_OPTION_LOOKUP_CACHE_ONLY, value));
		assertEquals("true", value[0]);
		assertEquals(0, gnsdk_acr_query_option_get(query, GNSDK_ACR_OPTION_OPTIMIZE, value));
		assertEquals(GNSDK_ACR_VALUE_OPTIMIZE_FOR_ACCURACY, value[0]);
		// A zero-length output array must be rejected.
		assertNotEquals(0, gnsdk_acr_query_option_get(query, GNSDK_ACR_OPTION_OPTIMIZE, new String[0]));
	}

	@Test
	public void toneIsFingerprintedThenMatchesLocally() {
		Recorder first = new Recorder(gnsdk_acr_audio_alg_1_3smq), second = new Recorder(gnsdk_acr_audio_alg_1_3svlq);
		first.write(tone(3, 9000));
		// Expects status 45, then status 50 with a word-and-hyphen token, then an empty result,
		// then status 100.
		assertTrue(String.join("|", first).matches("45 0 null\\|50 0 [\\w-]+\\|result 0 0.0 null\\|100 0 null"));
		assertEquals(7, first.passed_back[0][0]);
		assertSame(first.query, first.passed_back[1]);

		// substring(5) drops the five-character "50 0 " prefix, which leaves the token to register
		// together with the JSON metadata.
		assertEquals(0, gnsdk_acr_query_set_fp_data(second.query, first.get(1).substring(5), "{\"title\":\"tone\"}"));
		second.write(tone(3, 9000));
		// The third callback must be a source 2 result with confidence 1.0 that carries the
		// registered metadata.
		assertEquals("result 2 1.0 {\"title\":\"tone\"}", second.get(2));
	}

	@Test
	public void silenceThenToneIsATransition() {
		Recorder recorder = new Recorder(gnsdk_acr_audio_alg_1_3smq);
		recorder.write(tone(3, 300), tone(3, 9000));
		assertEquals("70 0 null", recorder.get(1));
		assertEquals("700 3000 null", recorder.get(3));
	}

	@Test
	public void manualLookupEndsTheBlock() {
		Recorder recorder = new Recorder(gnsdk_acr_audio_alg_1_6smq);
		recorder.write(tone(4, 9000));
		// Four seconds with alg_1_6smq must produce only one callback before the manual lookup.
		assertEquals(1, recorder.size());
		assertEquals(0, gnsdk_acr_query_manual_lookup(recorder.query));
		assertTrue(recorder.get(1).startsWith("50 "));
		// A second manual lookup on the same query must fail.
		assertNotEquals(0, gnsdk_acr_query_manual_lookup(recorder.query));
	}

	@Test
	public void waitForComplete() {
		byte[] query = new Recorder(gnsdk_acr_audio_alg_1_3smq).query;
		// Before write_complete, a 50 timeout must return nonzero.
		assertNotEquals(0, gnsdk_acr_query_wait_for_complete(query, 50));
		assertEquals(0, gnsdk_acr_query_write_complete(query));
		assertEquals(0, gnsdk_acr_query_wait_for_complete(query, GNSDK_ACR_TIMEOUT_INFINITE));
	}

	@Test
	public void noCallbacksAfterReleaseCallback() {
		Recorder recorder = new Recorder(gnsdk_acr_audio_alg_1_3smq);
		// Takes no query, yet the recorder must then receive no callbacks at all.
		assertEquals(0, gnsdk_acr_query_release_callback());
		recorder.write(tone(3, 9000));
		assertTrue(recorder.isEmpty());
	}

	@Test
	public void audioErrors() {
		byte[] query = create(null);
		// Writing before init must fail, as must init with the unknown algorithm, format 2 or rate
		// 0.
		assertNotEquals(0, gnsdk_acr_query_write_audio_data(query, new byte[2], 2, 0));
		assertNotEquals(0, gnsdk_acr_query_init_audio_stream(query, RATE, 1, 1, gnsdk_acr_audio_alg_unknown));
		assertNotEquals(0, gnsdk_acr_query_init_audio_stream(query, RATE, 1, 2, gnsdk_acr_audio_alg_1_3smq));
		assertNotEquals(0, gnsdk_acr_query_init_audio_stream(query, 0, 1, 1, gnsdk_acr_audio_alg_1_3smq));
		assertNotEquals(0, gnsdk_acr_query_set_fp_data(query, "not a fingerprint!", "{}"));
	}
}

/*
 * Plays a WAV file through a native query and prints each status and result callback. It loads the
 * native library, creates a query with anonymous callbacks, and attaches fingerprint data from
 * args[1] and args[2] when both are given. It then converts the audio to 16-bit PCM, streams it in
 * chunks, signals completion, waits without a time limit and releases the query. Every native
 * return code passes through check, so the first failing call ends the run.
 */
import static jni.acr.GnsdkAcr.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import javax.sound.sampled.*;
import jni.manager.GnsdkHandle;

/** Streams a WAV file through a query; the README shows how to run it. */
public class AcrExample {

	public static void main(String[] args) throws Exception {
		System.loadLibrary("gnsdk_acr");
		System.out.println(gnsdk_acr_get_version() + ", built " + gnsdk_acr_get_build_date());
		GnsdkHandle query = new GnsdkHandle();
		check(gnsdk_acr_query_create(null, new gnsdk_acr_callbacks_t() {
			public void callback_status_fn(byte[] callback_data, byte[] query_data, int query_status, int len_audio,
					int status_code, float percent_complete, int detail, String status_msg) {
				System.out.println("status " + query_status + " len_audio " + len_audio + ": " + status_msg);
			}

			public void callback_result_fn(byte[] callback_data, byte[] query_data, GnsdkHandle result_data,
					int match_source, int result_number, float confidence) {
				System.out.println("result " + result_number + " source " + match_source + " confidence " + confidence
						+ (result_data == null ? "" : ": " + new String(result_data.handle, StandardCharsets.UTF_8)));
			}
		}, null, query));
		// Fingerprint data is set only when both args[1] and args[2] are present; with two
		// arguments nothing is attached.
		if (args.length > 2)
			check(gnsdk_acr_query_set_fp_data(query.handle, args[1], args[2]));

		AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[0]));
		// Keeps the file's sample rate and channel count but forces 16-bit signed little-endian
		// samples, to match the pcm16 format passed at init.
		AudioFormat format = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(), true, false);
		in = AudioSystem.getAudioInputStream(format, in);
		check(gnsdk_acr_query_init_audio_stream(query.handle, (int) format.getSampleRate(), format.getChannels(),
				gnsdk_acr_audio_sample_format_t.gnsdk_acr_audio_sample_format_pcm16, gnsdk_acr_audio_alg_t.gnsdk_acr_audio_alg_1_3smq));
		byte[] chunk = new byte[8192];
		// Passing n rather than chunk.length makes the last, partial read send only the bytes
		// actually read.
		for (int n; (n = in.read(chunk)) > 0;)
			check(gnsdk_acr_query_write_audio_data(query.handle, chunk, n, 0));
		check(gnsdk_acr_query_write_complete(query.handle));
		check(gnsdk_acr_query_wait_for_complete(query.handle, GNSDK_ACR_TIMEOUT_INFINITE));
		check(gnsdk_acr_query_release(query.handle));
	}

	/**
	 * Any nonzero code throws, so a failure skips the later calls, including the release at the
	 * end.
	 */
	static void check(int code) {
		if (code != 0)
			throw new IllegalStateException("GnsdkAcr call failed with code " + code);
	}
}

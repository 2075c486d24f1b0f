package jni.acr;

import jni.manager.GnsdkHandle;

/**
 * Holds only static constants and native entry points, with no instance state. Every call after
 * query creation takes the query handle as a byte array.
 */
public class GnsdkAcr {

	/*----------------------------------------------------------------------------------------
		Constants
	----------------------------------------------------------------------------------------*/

	public static final int GNSDK_ACR_TIMEOUT_INFINITE = -1;

	/*----------------------------------------------------------------------------------------
		Options
	----------------------------------------------------------------------------------------*/

	// option keys
	public static final String GNSDK_ACR_OPTION_QUERY_BATCHSIZE = 				"gnsdk_acr_query_batchsize";
	public static final String GNSDK_ACR_OPTION_MAXIMUM_TIME_BETWEEN_LOOKUPS = 	"gnsdk_acr_max_time_btwn_lookup";
	public static final String GNSDK_ACR_OPTION_MAXIMUM_TIME_BETWEEN_LOCAL_LOOKUPS = "gnsdk_acr_max_time_btwn_local_lookup";
	public static final String GNSDK_ACR_OPTION_TRANSITION_SENTIVITY = 			"gnsdk_acr_trans_sensitivity";
	public static final String GNSDK_ACR_OPTION_NO_MATCH_COUNT =				"gnsdk_acr_no_match_count";
	public static final String GNSDK_ACR_OPTION_NO_MATCH_TIME_INCREMEMNT =		"gnsdk_acr_no_match_time_increment";
	public static final String GNSDK_ACR_OPTION_NO_MATCH_MAX_TIME = 			"gnsdk_acr_no_match_max_time";
	public static final String GNSDK_ACR_OPTION_OPTIMIZE = 						"gnsdk_acr_optimize";
	/**
	 * Unlike the other keys, this one has no gnsdk_acr_ prefix, so pass the string exactly as
	 * written.
	 */
	public static final String GNSDK_ACR_OPTION_LOOKUP_CACHE_ONLY =				"lookup_location_cache_only";
	

	// Optimize Mode option values
	public static final String GNSDK_ACR_VALUE_OPTIMIZE_FOR_DEFAULT =	"default";
	public static final String GNSDK_ACR_VALUE_OPTIMIZE_FOR_ACCURACY =	"accuracy";
	public static final String GNSDK_ACR_VALUE_OPTIMIZE_FOR_SPEED =		"speed";
	public static final String GNSDK_ACR_VALUE_OPTIMIZE_FOR_ADAPTIVE =	"adaptive";


	/*----------------------------------------------------------------------------------------
	 	Enums and callbacks
	----------------------------------------------------------------------------------------*/

	// Types of supported algorithms for creating identification fingerprints
	public interface gnsdk_acr_audio_alg_t {
		/**
		 * Passed as fp_algo to gnsdk_acr_query_init_audio_stream. The value 0 names no algorithm.
		 */
		public static final int gnsdk_acr_audio_alg_unknown =	0;
		public static final int gnsdk_acr_audio_alg_1_3svlq =	1;
		public static final int gnsdk_acr_audio_alg_1_3smq =	2;
		public static final int gnsdk_acr_audio_alg_1_6smq =	3;
	}

	// Types of supported audio array sample formats
	public interface gnsdk_acr_audio_sample_format_t {
		/**
		 * Passed as pcm_format to gnsdk_acr_query_init_audio_stream. The format fixes the bytes
		 * per sample (1 or 2), which sets how many bytes each frame of written data takes.
		 */
		public static final int gnsdk_acr_audio_sample_format_pcm8 =	0;
		public static final int gnsdk_acr_audio_sample_format_pcm16 =	1;
	}

	// Types of match source
	public interface gnsdk_acr_match_source_t {
		/**
		 * These are the values delivered as match_source in callback_result_fn. A value of 0 means
		 * no source.
		 */
		public static final int gnsdk_acr_match_source_none = 		0;
		public static final int gnsdk_acr_match_source_online = 	1;
		public static final int gnsdk_acr_match_source_local = 		2;
	}

	// Types of status callbacks
	public interface gnsdk_acr_status_t {
		/**
		 * These codes are spaced apart rather than consecutive. Match on the named constants, not
		 * on arithmetic or ranges over them.
		 */
		public static final int gnsdk_acr_status_debug = 				0;		// Report debug informational messages.
		public static final int gnsdk_acr_status_query_begin =			10;		// Query has begun. Displays status message.
		public static final int gnsdk_acr_status_connecting =			20;		// Connecting to DSP (Digital Signal Processor). Displays percent completion.
		public static final int gnsdk_acr_status_sending =				30;		// Sending data to the DSP.  Displays percent completion.
		public static final int gnsdk_acr_status_receiving =			40;		// Receiving data from DSP.  Displays percent completion.
		public static final int gnsdk_acr_status_audio_fp_started =		45;		// Generation of the fingerprint has started.
		public static final int gnsdk_acr_status_audio_fp_generated =	50;		// Generation of the fingerprint has been completed.
		public static final int gnsdk_acr_status_audio_silent =			70;		// Silence is detected.
		public static final int gnsdk_acr_status_silence_ratio =		80;		// Reports the ratio of silence to non-silence in the DSP.
		public static final int gnsdk_acr_status_non_pitched =			81;		// Amount of non-pitched sound (tapping, shaking, and so on) detected by the DSP.
		public static final int gnsdk_acr_status_music =				82;		// Amount of music (or melody) detected by the DSP.
		public static final int gnsdk_acr_status_speech =				83;		// Amount of speech (or words) detected by the DSP.
		/**
		 * Local and online completion have separate codes, so a handler that only watches one of
		 * them misses the other.
		 */
		public static final int gnsdk_acr_status_query_complete_local =	100;	// Fingerprint query is complete on local lookup. Query has completed locally.
		public static final int gnsdk_acr_status_query_complete_online =110;	// Fingerprint query is complete on remote lookup.
		public static final int gnsdk_acr_status_normal_match_mode =	200;	// Engine has reset after a period of no matches.
		public static final int gnsdk_acr_status_no_match_mode =		210;	// Engine has detected multiple incoming fingerprints which match no data.
		public static final int gnsdk_acr_status_error =				600;	// error in streaming
		public static final int gnsdk_acr_status_transition =			700;	// Transition has occurred in silent/non-silent audio input.
		
	}

	// Interface to the callback functions for the Automatic Content Recognition
	// These types of callbacks can be invoked at various stages of the life cycle of the Automatic Content Recognition.
	public interface gnsdk_acr_callbacks_t {
		// Invoke callback method for changes in the status.
		// A common use might be to display a percentage complete message to users.
		public void callback_status_fn(
				byte[] callback_data, 	// User-specific Automatic Content Recognition object, passed in when the query is created.
				byte[] query_data, 		// Query data returned by the Automatic Content Recognition object.
				int query_status, 		// Type of status callback.
				int len_audio, 			// If the query_status is gnsdk_acr_status_transition, then this value is the new transition length.
				int status_code, 		// Code number for that status callback message.
				float percent_complete, // Completion percentage that corresponds to the query_status type.
				int detail, 			// Detail of the status message, or -1.
				String status_msg 		// Message string describing the status, or it is NULL.
		);

		// Invoke callback method for a query result.
		public void callback_result_fn(
				byte[] callback_data, 	// User-specific identifier object, passed in when the query was created.
				byte[] query_data, 		// Query data returned by the ACR object
				GnsdkHandle result_data, // Returned handle to a metadata response object,
				int match_source, 		// Identifies the source that the matched result came from.
				int result_number, 		// 1-based index that corresponds to number of responses.  If 0, then means there is no result.
				float confidence 		// Represents the strength of the acoustic match found in the result.
		);
	}

	/*----------------------------------------------------------------------------------------
	 	Methods
	----------------------------------------------------------------------------------------*/

	/* --------------------- Configuration Management ----------------------- */
	public static native int gnsdk_acr_initialize(byte[] gnsdk_license_handle);
	/**
	 * Counterpart of gnsdk_acr_initialize and takes no arguments.
	 */
	public static native int gnsdk_acr_shutdown();

	public static native String gnsdk_acr_get_version();
	public static native String gnsdk_acr_get_build_date();

	/* --------------------- Query ----------------------- */
	public static native int gnsdk_acr_query_create(
			byte[] 							gnsdk_user_handle, 	// User object that the local and search objects need.
			gnsdk_acr_callbacks_t 			acr_callbacks, 		// Callback interface functions available to the client application.
			byte[] 							callback_data, 		// Data that is specific to this query and is passed along during the callbacks.
			GnsdkHandle 					acr_query_handle 	// Returned query handle.
			);
	/**
	 * The timeout is in milliseconds. Any value other than GNSDK_ACR_TIMEOUT_INFINITE bounds the
	 * wait.
	 */
	public static native int gnsdk_acr_query_wait_for_complete(
			byte[] 							acr_query_handle, 	// Query handle.
			int 							timeout_ms 			// Wait interval, in milliseconds, or GNSDK_ACR_TIMEOUT_INFINITE.
			);
	public static native int gnsdk_acr_query_release(
			byte[] 							acr_query_handle 	// Query handle.
			);
	/**
	 * Every option value travels as a String, including the optimize mode values declared above.
	 */
	public static native int gnsdk_acr_query_option_set(
			byte[] 							acr_query_handle, 	// Query handle.
			String 							option_key, 		// GNSDK-defined option constant or customer-defined option key.
			String 							option_value 		// Value that corresponds to option_key.																									
			);
	/**
	 * Java cannot return a String through a parameter, so the value comes back inside the array.
	 * The caller must pass an array with at least one element.
	 */
	public static native int gnsdk_acr_query_option_get(
			byte[] 							acr_query_handle, 	// Query handle.
			String 							option_key, 		// GNSDK-defined option constant.
			String[] 						option_value 		// (OUT) Output string of the value that corresponds to option_key.
			);
		
	/* --------------------- Audio FP Generation ----------------------- */
	public static native int gnsdk_acr_query_init_audio_stream(
			byte[] 							acr_query_handle, 	// Query handle.
			int 							sample_rate, 		// Sample rate in Hz.
			int 							num_channels, 		// Number of audio channels.
			int 							pcm_format, 		// Type of the incoming audio sample frames.
			int 							fp_algo 			// Algorithm to use for the fingerprint generation.
			);
	/**
	 * num_bytes counts bytes, not samples or frames. For example, one second of 44100 Hz stereo
	 * pcm16 audio is 44100 × 2 channels × 2 bytes = 176400 bytes.
	 */
	public static native int gnsdk_acr_query_write_audio_data(
			byte[] 							acr_query_handle, 	// Query handle.
			byte[] 							pcm_data, 			// PCM data.
			int 							num_bytes, 			// Number of bytes in the PCM data array.
			long 							timestamp 					
			);
	public static native int gnsdk_acr_query_write_complete(
			byte[] 							acr_query_handle 	// Query handle.
			);
	public static native int gnsdk_acr_query_manual_lookup(
			byte[] 							acr_query_handle 	// Query handle.
			);
	public static native int gnsdk_acr_query_set_fp_data(
			byte[] 							acr_query_handle, 	// Query handle.
			String 							data, 				// Base64Encoded data that represents the fp data
			String 							json_Fp_Metadata 	// json data that represents the fp metadata.																							
			);
	/**
	 * Takes no query handle, so it is not scoped to a single query.
	 */
	public static native int gnsdk_acr_query_release_callback();

}

/*
 * Starts the system speech recognizer as soon as it is created and closes itself once the
 * recognizer answers. A caller that started it for a result gets RESULT_OK with the first match in
 * RETPARAM. It gets RESULT_CANCELED when the request code differs, the user cancels or no match
 * comes back.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Asks the speech recognizer for one phrase and returns its best match as extra RETPARAM.
 */
public class VoiceRecognitionActivity extends Activity {
	private static final int SPEECH_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say the address");
		startActivityForResult(intent, SPEECH_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data can be null, for example on cancel, so it is checked before the matches are read.
		ArrayList<String> matches = data != null
				? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
		if (requestCode == SPEECH_REQUEST && resultCode == RESULT_OK && matches != null && !matches.isEmpty()) {
			setResult(RESULT_OK, new Intent().putExtra("RETPARAM", matches.get(0)));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}

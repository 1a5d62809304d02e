/*
 * Handles one load request at a time on the IntentService worker. It takes the file name from the
 * FILENAME extra, parses that file into an AudioCacheMap, registers the map and broadcasts the
 * outcome locally. The reply carries the file name back, so a receiver can tell which cache file
 * it concerns. It also passes MERGE_AND_DELETE through unchanged, for the receiver to act on.
 */
package com.mivorio.dev452380.app468728;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a cache file of the app's files directory for AudioCacheService, registers its map with
 * AudioCacheService.putCacheMap, then replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String P = "com.mivorio.dev452380.app468728.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        String reply;
        try {
            AudioCacheService.putCacheMap(fileName, load(this, fileName));
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, as FileNotFoundException is its
            // subclass. It also covers a file that exists but cannot be opened.
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", fileName);
        // Defaults to false when the request has no such extra.
        broadcast.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map saved in the named cache file; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // A missing path and a directory both count as not found, which gives the FILE_NOT_FOUND
        // reply.
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        StringBuilder json = new StringBuilder();
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buffer = new char[4096];
            int n;
            while ((n = in.read(buffer)) != -1) json.append(buffer, 0, n);
        }
        try {
            return AudioCacheMap.fromJson(json.toString());
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON, a missing field or an unknown state name all become IOException, so
            // the caller replies ERROR instead of letting the exception escape.
            throw new IOException(e);
        }
    }
}

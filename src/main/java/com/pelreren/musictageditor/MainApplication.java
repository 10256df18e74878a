/*
 * Installs the shared CrashReporter as the default uncaught-exception handler, storing the
 * previous handler and the application context in it. The static fields share a MusicInfo list and
 * the current MainActivity with other classes.
 */
package com.pelreren.musictageditor;

import android.app.Application;

import app.feedback.CrashReporter;

import com.pelreren.musictageditor.Object.MusicInfo;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application
{
    public static List<MusicInfo> musicInfos = new ArrayList<>();
    public static MainActivity activity;

    @Override
    public void onCreate()
    {
        super.onCreate();
        CrashReporter reporter = CrashReporter.INSTANCE;
        reporter.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        reporter.context = getApplicationContext();
    }
}

package com.sytavik.sytavik_max2play;

import android.app.Application;

import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * Holds the app's logger. The log file lies in its own folder, published as the system property
 * named by key_LogHome, so that ServiceFramework can hand that folder to Files_sytaVik_PlugIn.
 * The file ends in .txt: Files_sytaVik_PlugIn copies it and finds it again to delete the older copy.
 */
public class MainApplication extends Application {

    public static org.slf4j.Logger Logger = LoggerFactory.getLogger(MainApplication.class);

    private static final String FILE_APPENDER = "FILE";

    @Override
    public void onCreate() {
        super.onCreate();
        File logHome = new File(getFilesDir(), "Logger");
        System.setProperty(getString(R.string.key_LogHome), logHome.getAbsolutePath());

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{25} - %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setName(FILE_APPENDER);
        fileAppender.setContext(loggerContext);
        fileAppender.setFile(new File(logHome, "sytaVik_Max2Play_Logger.txt").getAbsolutePath());
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        // On the root logger, so that DeviceMain's and DeviceAudio's own loggers write here too.
        ch.qos.logback.classic.Logger root = getRootLogger();
        root.detachAppender(FILE_APPENDER);
        root.addAppender(fileAppender);
        Logger.info("Logger: {}", fileAppender.getFile());
    }

    /**
     * Sets the level of all logging from the host's level name, e.g. "DEBUG" or "ERROR".
     */
    public static void setLoggerLevel(String level) {
        getRootLogger().setLevel(Level.toLevel(level));
    }

    private static ch.qos.logback.classic.Logger getRootLogger() {
        return (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }
}

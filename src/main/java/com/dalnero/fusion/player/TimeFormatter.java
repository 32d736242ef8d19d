package com.dalnero.fusion.player;

import java.util.Locale;

/**
 * Utilitário para formatação de tempo no padrão HH:MM:SS
 */
public class TimeFormatter {

/**
 * Formata milissegundos para o formato HH:MM:SS ou MM:SS
 * Se horas > 0, mostra HH:MM:SS, caso contrário mostra MM:SS
 */
public static String formatTime(long milliseconds) {
    // Negative input is clamped to 0:00 instead of producing a minus sign in a field.
    if (milliseconds < 0) {
        milliseconds = 0;
    }
    
    long totalSeconds = milliseconds / 1000;
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds % 3600) / 60;
    long seconds = totalSeconds % 60;

    // The hour field appears only from 3600000 ms upwards. For example, 3725000 ms gives
    // "01:02:05", while 125000 ms gives "02:05".
    if (hours > 0) {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    } else {
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}

/**
 * Formata milissegundos para o formato HH:MM:SS (sempre com horas)
 */
public static String formatTimeWithHours(long milliseconds) {
    if (milliseconds < 0) {
        milliseconds = 0;
    }
    
    // Always shows hours, for example "00:02:05". Hours are not capped at 99 and widen as needed.
    long totalSeconds = milliseconds / 1000;
    long hours = totalSeconds / 3600;
    long minutes = (totalSeconds % 3600) / 60;
    long seconds = totalSeconds % 60;

    return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
}
}

/*
 * Holds the message history in memory, loaded from HistoryFile as lines of the form "unixtime
 * sender code". Every delete or clear rewrites the whole file from the in-memory list, in the same
 * format. The lookup methods scan smsList on each call and return new lists.
 */
package com.galvadex.cifrasoftauthenticator;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Архив всех пинов, которые приходили в СМС
 */
public class SmsArchive {

    /**
     * Public and mutable. Adapters read it directly, so changes made here show on their next bind.
     */
    public List<Sms> smsList = new ArrayList<>();
    Context context;

    public SmsArchive(Context c) {
        context = c;
        refresh();
    }

    /**
     * Replaces the list with the file's contents. Lines that do not parse are dropped.
     */
    public void refresh() {
        smsList.clear();
        List<String> lines = HistoryFile.readFromFile(context);
        for (String s : lines) {
            try {
                // Splits on single spaces and ignores any fields after the third. A line with
                // fewer than three fields, or a non-numeric first field, throws inside the try and
                // is skipped.
                String[] arr = s.split(" ");
                Sms sms = new Sms(arr[0], arr[1], arr[2]);
                smsList.add(sms);
            } catch (Exception e) {
            }
        }
    }

    public void clear() {
        smsList.clear();
        HistoryFile.writeToFile(context, smsToString(smsList));
    }

    private String[] smsToString(List<Sms> input) {
        List<String> strings = new ArrayList<>();
        // Serializes smsList itself, writing each entry back in the "unixtime sender code" form
        // that refresh reads.
        for (Sms s : smsList) {
            strings.add(s.unixtime + " " + s.from + " " + s.code);
        }
        return strings.toArray(new String[strings.size()]);
    }

    public List<String> getSenders() {
        // A set removes repeated senders, so each sender appears once.
        Set<String> set = new HashSet<>();
        for (Sms sms : smsList) {
            set.add(sms.from);
        }
        return new ArrayList<>(set);
    }

    public List<Sms> getSmsBySender(String sender) {
        List<Sms> result = new ArrayList<>();
        for (Sms sms : smsList) {
            if (sms.from.equals(sender)) {
                result.add(sms);
            }
        }
        return result;
    }

    public void deleteSmsBySender(String sender) {
        for (int i = 0; i < smsList.size(); i++) {
            if (smsList.get(i).from.equals(sender)) {
                smsList.remove(i);
                // Stepping back one checks the element that shifted into the removed slot, so
                // adjacent matches are not skipped.
                i--;
            }
        }
        HistoryFile.writeToFile(context, smsToString(smsList));
    }

    public void deleteSms(Sms sms) {
        // Removes the first entry equal by time, code and sender, then persists the result.
        smsList.remove(sms);
        HistoryFile.writeToFile(context, smsToString(smsList));
    }

    /**
     * An inner class, so each Sms is tied to an SmsArchive instance.
     */
    public class Sms {
        public final long unixtime;
        public final String date;
        public final String time;
        public final String from;
        public final String code;

        public Sms(String unixtime, String from, String code) {
            this.unixtime = Long.parseLong(unixtime);
            // The stored time is in seconds and is multiplied to milliseconds. The date and time
            // strings use the device's default time zone.
            Date date = new Date(this.unixtime * 1000);
            this.date = new SimpleDateFormat("dd.MM.yyyy").format(date.getTime());
            this.time = new SimpleDateFormat("HH:mm:ss").format(date.getTime());
            this.from = from;
            this.code = code;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Sms) {
                if (this.unixtime == ((Sms) o).unixtime) {
                    if (this.code.equals(((Sms) o).code)) {
                        return this.from.equals(((Sms) o).from);
                    }
                }
            }
            return false;
        }
    }
}

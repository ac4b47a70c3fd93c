/*
 * Picks the most likely one-time code out of an incoming SMS and records it with its sender.
 * parseSms rebuilds the message text from the raw parts, gets a normalized sender, rejects
 * blacklisted senders and passes the text to parseMessage. parseMessage works in stages on one
 * shared candidate list: findAllDigits collects runs of 3 to 9 significant digits, applyHardFilter
 * drops candidates whose surroundings look like amounts, identifiers or numbers next to other
 * numbers, calculateGrades adjusts scores from keyword lists, and a descending sort picks the
 * winner. The stages must run in this order, because each works on the list the previous one left.
 */
package com.galvadex.cifrasoftauthenticator;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.SmsMessage;
import android.util.Log;

import com.galvadex.cifrasoftauthenticator.core.AudioCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing sms
 */

class SmsParser {

    /**
     * Parse sms and get the most likely code from its text
     * @param bundle - bundle from intent
     * @return sender and code, or null if the bundle is missing, the sender is blacklisted or parsing failed
     */
    public static SmsInfo parseSms(Bundle bundle) {
        // Any failure, such as a missing "pdus" extra or an empty parts array when msgs[0] is
        // read, is logged and turned into a null result.
        try {
            if (bundle == null) {
                return null;
            }

            SmsMessage[] msgs = obtainSmsMessages(bundle);
            String text = mergeMessageParts(msgs);
            // The sender is read from the first part only; all parts of one multipart message
            // share the same originator.
            String sender = obtainSenderNumber(msgs[0]);

            if (isSenderBlacklisted(sender)) return null;

            String code = parseMessage(text);
            // The pair is written to history even when no code was found, in which case code is an
            // empty string.
            HistoryFile.addStringToFile(AudioCore.instance().getContext(), sender+" "+code);

            return new SmsInfo(sender, code);


        } catch (Exception e) {
            Log.e("SmsReceiver", "Exception smsReceiver" + e);

        }
        return null;
    }

    private static String parseMessage(String text) {

        System.out.println("Text : "+text);
        // Splitting on runs of spaces keeps the words free of empty entries between repeated
        // spaces, so wordNum indexes real words.
        String[] words = text.split(" +");
        ArrayList<Digit> digits = new ArrayList<>();

        findAllDigits(text, words, digits);

        applyHardFilter(text, words, digits);

        calculateGrades(words, digits);

        // Collections.sort is stable, so among equal grades the candidate that appears earliest in
        // the text stays first.
        Collections.sort(digits,new DigitComparator());
        // Grades start at 1000 and calculateGrades moves each by at most two, so any candidate
        // left after filtering passes the 100 threshold. For "Ваш код 123456", the candidate
        // 123456 gets +1 from the preceding "код" and is returned with grade 1001.
        return ((digits.size() > 0) && (digits.get(0).grade >= 100))? digits.get(0).text : "";
    }

    private static void calculateGrades(String[] words, List<Digit> digits) {
        for (Digit digit : digits) {
            analyzePreviousWord(words, digit);
            analyzeCurrentWord(words[digit.wordNum], digit);
            analyzeNextWord(words, digit);
        }
    }

    /**
     * The next word can only lower the grade; a good word after the digits is ignored.
     */
    private static void analyzeNextWord(String[] words, Digit digit) {
        if (digit.wordNum+1 < words.length) {
            String nextWord = words[digit.wordNum + 1].toLowerCase();
            if (stringContainsItemFromCollection(nextWord,badWords)) {
                digit.grade--;
            }
        }
    }

    /**
     * A good word inside the candidate's own word, as in "код123456", adds one point.
     */
    private static void analyzeCurrentWord(String word, Digit digit) {
        String currentWord = word.toLowerCase();
        if (stringContainsItemFromCollection(currentWord,goodWords)) {
            digit.grade++;
        }
    }

    /**
     * Bad words are checked first, so a previous word that contains both a bad and a good keyword
     * costs a point and earns none.
     */
    private static void analyzePreviousWord(String[] words, Digit digit) {
        if (digit.wordNum > 0) {
            String prevWord = words[digit.wordNum - 1].toLowerCase();

            if (stringContainsItemFromCollection(prevWord,badWords)) {
                digit.grade--;

            } else if (stringContainsItemFromCollection(prevWord,goodWords)) {
                digit.grade ++;
            }
        }
    }

    /**
     * Each candidate records its word index and its character offset in the full text, which
     * applyHardFilter and calculateGrades both rely on.
     */
    private static void findAllDigits(String text, String[] words, List<Digit> digits) {
        for (int i = 0; i < words.length; i++) {

            String pattern = "\\d+";
            Matcher m = Pattern.compile(pattern).matcher(words[i]);
            while (m.find()) {
                Digit digit = new Digit();
                digit.wordNum = i;
                digit.text = words[i].substring(m.start(), m.end());
                digit.grade = 1000;

                // The offset sums the word lengths plus one separator each, then indexOf searches
                // forward from there for the first occurrence of the digits.
                int startIndex = 0;
                for (int k = 0; k < i; k++) {
                    startIndex += words[k].length()+1;
                }
                digit.position = text.indexOf(digit.text, startIndex);

                // Words like times, dates or amounts (digits joined by separators) are skipped
                String pattern2 = "\\d+(:|-|,|\\.|\\*)+\\d+";
                Matcher m2 = Pattern.compile(pattern2).matcher(words[i]);

                // A word holding digits joined by ':', '-', ',', '.' or '*' (for example "12:30"
                // or "1.500") is abandoned at its first match, so none of its digit runs become
                // candidates.
                if (m2.find()) {
                    break;
                } else if((digit.text.replaceFirst("^0+(?!$)", "").length()>=3)&&(digit.text.replaceFirst("^0+(?!$)", "").length()<=9)) {
                    digits.add(digit);
                }
            }
        }
    }

    /**
     * Candidates are removed in place, and each removal steps i back so the element that slides
     * into slot i is still examined.
     */
    private static void applyHardFilter(String fullText, String[] words, List<Digit> digits) {

        for (int i = 0; i < digits.size(); i++) {
            Digit digit = digits.get(i);
            // A candidate glued to a preceding character other than space, colon or hyphen is
            // dropped, so "A123" is rejected while "код:123" and "код-123" are kept.
            if ((digit.position>0)
                    && (fullText.charAt(digit.position - 1) != ' ')
                    && (fullText.charAt(digit.position - 1) != ':')
                    && (fullText.charAt(digit.position - 1) != '-')) {
                digits.remove(digit);
                i--;
                continue;
            }

            if (digit.wordNum > 0) {
                try {
                    // If the neighbouring word parses as an int, the candidate is treated as part
                    // of a longer number such as "1234 5678" and dropped.
                    Integer.parseInt(words[digit.wordNum - 1]);

                    digits.remove(digit);
                    i--;
                    continue;

                } catch (Exception e) {
                    // Reached both for non-numeric words and for numeric words beyond int range,
                    // which are then checked against the wrong-word list.
                    String prevWord = words[digit.wordNum - 1].toLowerCase();
                    if (stringContainsItemFromCollection(prevWord,wrongWords)) {
                        digits.remove(digit);
                        i--;
                        continue;
                    }
                }
            }
            if (digit.wordNum+1 < words.length) {
                try {
                    Integer.parseInt(words[digit.wordNum+1]);
                    digits.remove(digit);
                    i--;

                } catch (Exception e) {
                    String nextWord = words[digit.wordNum + 1].toLowerCase();
                    if (stringContainsItemFromCollection(nextWord,wrongWords)) {
                        digits.remove(digit);
                        i--;

                    }
                }
            }
        }
    }

    /**
     * wordNum indexes the split words, position is the character offset in the merged text, grade
     * is the score, and text holds the digits as they appear.
     */
    public static class Digit {
        public int wordNum;
        public int grade;
        public int position;
        public String text;
    }

    private static class DigitComparator implements Comparator<Digit> {
        @Override
        public int compare(Digit d1, Digit d2) {
            // Sorts by descending grade; grades stay near 1000, so the subtraction cannot
            // overflow.
            return d2.grade - d1.grade;
        }
    }

    /**
     * All three lists are matched as substrings of lowercased words, so "кода" matches "код" and
     * "номера" matches "номер".
     */
    private static String[] badWords = {"тел", "номер", "**", "звон", "мб", "mb", "дня","дней"};
    private static String[] goodWords = {"код", "cod", "kod", "парол", "parol", "passw", "-"};
    private static String[] wrongWords = {"инн","кпп","бик","tzk","inn","bic","№","#", "на", "инфо","руб","rub","на","списание","зачисление","стоимость","цена","покупка","itt","atm","атм","баланс","остаток"};

    /**
     * Returns true at the first list entry contained anywhere in symbols.
     */
    public static boolean stringContainsItemFromCollection(String symbols, String[] collection){
        for(String n : collection){
            if(symbols.contains(n)){
                return true;
            }
        }
        return false;
    }

    private static boolean isSenderBlacklisted(String sender) {
        String[] filters = Settings.instance().getSmsSenderFilter();

        // An empty first entry means no filter is set, so no sender is blacklisted.
        if (filters.length > 0 && !filters[0].equals("")) {
            for (String filter : filters) {
                if (sender.equals(filter.toLowerCase().trim())) {
                    return true;
                }
            }
        }

        return false;
    }

    private static String obtainSenderNumber(SmsMessage msg) {
        String sender = msg.getDisplayOriginatingAddress();
        // The sender is trimmed, lowercased and has its spaces replaced by underscores before the
        // blacklist comparison and before it is stored.
        sender = sender.trim().toLowerCase();
        sender = sender.replace(" ", "_");

        return sender;
    }

    @NonNull
    private static String mergeMessageParts(SmsMessage[] msgs) {
        StringBuilder messageBody = new StringBuilder();
        for (SmsMessage msg : msgs) {
            messageBody.append(msg.getMessageBody());
        }

        return messageBody.toString();
    }

    @NonNull
    private static SmsMessage[] obtainSmsMessages(Bundle bundle) {
        // The "pdus" extra holds one byte array per message part, in order.
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage[] msgs = new SmsMessage[pdus.length];
        for (int i=0; i<msgs.length; i++){
            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
        }
        return msgs;
    }

}

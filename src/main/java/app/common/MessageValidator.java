package app.common;

import android.content.Context;
import android.text.TextUtils;

import app.R;
import logging.Logger;
import app.resources2.ResourceStrings;
import config.ConfigReader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Masks sensitive text in outgoing messages, using configured regexes and mask characters.
 * Real-time masking is tried first and client-only masking second.
 */
public class MessageValidator {
    private Pattern clientOnlyPattern = null;
    private Pattern realTimePattern = null;

    /**
     * Both flags are read from config at construction. disableClientMask can only turn client-only
     * masking off.
     */
    private boolean clientOnlyMaskingEnabled = ConfigReader.getBoolean(R.bool.enable_client_only_masking);
    private final boolean realTimeMaskingEnabled = ConfigReader.getBoolean(R.bool.enable_real_time_masking);
    
    private final String clientOnlyMaskChar;
    private final String realTimeMaskChar;
    private final String clientOnlyMaskedText;
    private final String realTimeMaskedText;
    
    public MessageValidator(Context context, boolean disableClientMask) {

        if (disableClientMask) {
            clientOnlyMaskingEnabled = false;
        }

        String clientOnlyMaskingRegex = ConfigReader.getString(ResourceStrings.client_only_masking_regex);
        // An empty or invalid regex leaves the pattern null, which disables that kind of masking.
        if (!TextUtils.isEmpty(clientOnlyMaskingRegex)) {
            try {
                this.clientOnlyPattern = Pattern.compile(clientOnlyMaskingRegex);
            } catch (PatternSyntaxException e) {
                Logger.warn("MessageValidator", "Client only masking regex is invalid. aborting.");
                this.clientOnlyPattern = null;
            }
        }

        String realTimeMaskingRegex = ConfigReader.getString(ResourceStrings.real_time_masking_regex);
        if (!TextUtils.isEmpty(realTimeMaskingRegex)) {
            try {
                this.realTimePattern = Pattern.compile(realTimeMaskingRegex);
            } catch (PatternSyntaxException e) {
                Logger.warn("MessageValidator", "Real time masking regex is invalid. aborting.");
                this.realTimePattern = null;
            }
        }
        this.clientOnlyMaskChar = context.getString(ResourceStrings.client_only_mask_character);
        this.realTimeMaskChar = context.getString(ResourceStrings.real_time_mask_character);
        this.realTimeMaskedText = context.getString(ResourceStrings.lp_system_message_real_time_masked);
        this.clientOnlyMaskedText = context.getString(ResourceStrings.lp_system_message_client_only_masked);
    }


    private MaskedMessage passThrough(String message) {
            return new MaskedMessage(message, message, false, null);
    }

    private MaskedMessage applyClientOnlyMask(String message) {
        // Client only masking is applied only if the config is enabled and the pattern is not null.
        if (!clientOnlyMaskingEnabled || this.clientOnlyPattern == null || clientOnlyMaskChar == null) {
            return null;
        }
            Matcher matcher = this.clientOnlyPattern.matcher(message);
            // check if the message matches the pattern.
            if(matcher.find()) {
                String newMessage = mask(matcher, clientOnlyMaskChar);

                // return the message object with server and db message.
                return new MaskedMessage(newMessage, message, true, clientOnlyMaskedText);
            }
           return null;
    }

    /**
     * Replaces the found match and every later one with the mask character, once for each
     * character of the match.
     */
    private static String mask(Matcher matcher, String maskChar) {
        StringBuffer masked = new StringBuffer();
        do {
            StringBuilder maskedMatch = new StringBuilder();
            for (int i = matcher.start(); i < matcher.end(); i++) {
                maskedMatch.append(maskChar);
            }
            matcher.appendReplacement(masked, Matcher.quoteReplacement(maskedMatch.toString()));
        } while (matcher.find());
        matcher.appendTail(masked);
        return masked.toString();
    }

    private MaskedMessage applyRealTimeMask(String message) {
        // Real time masking is applied only if the config is enabled and the pattern is not null.
        if (!realTimeMaskingEnabled || this.realTimePattern == null || realTimeMaskChar == null) {
            return null;
        }
        Matcher matcher = this.realTimePattern.matcher(message);
        // check if the message matches the pattern.
        if(matcher.find()) {
            String newMessage = mask(matcher, realTimeMaskChar);
            
            // return the message object with server and db message.
            return new MaskedMessage(newMessage, newMessage, true, realTimeMaskedText );
        }
        return null;
    }


    /**
     * Only real-time messages are ever masked. A real-time match takes precedence, and client-only
     * masking runs only when the real-time pattern does not match.
     */
    public MaskedMessage validate(String message, boolean isRealTime) {
        
        // If both client only masking and real time masking are disabled, return the original message.
        if (!clientOnlyMaskingEnabled && !realTimeMaskingEnabled) {
            return passThrough(message);
        }

        // If the message is not real time, return the original message.
        if (!isRealTime) {
            return passThrough(message);
        }

        // If the message is real time, apply the real time mask and return the result.
        MaskedMessage maskedMessage =applyRealTimeMask(message);
        // If the real time mask was applied, return the result.
        if(maskedMessage != null) {
            return maskedMessage;
        }

        // If the real time mask was not applied, apply the client only mask and return the result.
        maskedMessage = applyClientOnlyMask(message);
        if(maskedMessage != null) {
            return maskedMessage;
        }
        
        // If neither mask was applied, return the original message.
        return passThrough(message);
    }
    
  
}

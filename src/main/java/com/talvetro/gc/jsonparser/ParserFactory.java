/*
 * Maps numeric parser types to parsers. Most types build a ResourceParser for one resource class,
 * 130 builds a VersionParser, and any other type throws IllegalArgumentException. The numbers must
 * match the types that requests report; DevSettingsSynchronizer uses 110 and 111.
 */
package com.talvetro.gc.jsonparser;

import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Achievement;
import com.talvetro.gamecenter.resource.Item;
import com.talvetro.gamecenter.resource.Leaderboard;
import com.talvetro.gamecenter.resource.PaymentResult;
import com.talvetro.gamecenter.resource.ServerError;
import com.talvetro.gc.offline.Offline;

/**
 * Picks the parser for a request's parser type.
 */
public class ParserFactory {

    /**
     * Each call makes a new parser bound to json; nothing is parsed until parse().
     */
    public static AbstractParser createParser(int type, String json) {
        switch (type) {
        case 100: return new ResourceParser(Account.class, json);
        case 110: return new ResourceParser(Leaderboard.class, json);
        case 111: return new ResourceParser(Achievement.class, json);
        case 120: return new ResourceParser(Item.class, json);
        case 123: return new ResourceParser(PaymentResult.class, json);
        case 130: return new VersionParser(json);
        case 131: return new ResourceParser(Offline.class, json);
        case 150: return new ResourceParser(ServerError.class, json);
        // Unknown types fail at once instead of returning null, and the message carries the bad
        // type.
        default: throw new IllegalArgumentException("unknown parser type " + type);
        }
    }
}

/*
 * A ResourceParser fixed to Version, built for parser type 130.
 */
package com.talvetro.gc.jsonparser;

import com.talvetro.gamecenter.resource.Version;

public class VersionParser extends ResourceParser {

    public VersionParser(String json) {
        super(Version.class, json);
    }
}

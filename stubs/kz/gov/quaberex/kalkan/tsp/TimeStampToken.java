// Stand-in for the kalkan provider library: a timestamp token, held by BouncyCastle.
package kz.gov.quaberex.kalkan.tsp;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    public TimeStampToken(org.bouncycastle.tsp.TimeStampToken token) {
        this.token = token;
    }

    public TimeStampTokenInfo getTimeStampInfo() {
        return token.getTimeStampInfo();
    }

    public org.bouncycastle.tsp.TimeStampToken getToken() {
        return token;
    }
}

// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud.VerifierResult): one answer of the speaker
// verifier: ret 0 and err 0 when the utterance was accepted, err naming why not; suc of rgn
// training utterances accepted so far; vid the voiceprint's id once trained.
package com.iflytek.cloud;

public class VerifierResult {
    public int ret;
    public int err;
    public int suc;
    public int rgn;
    public String vid;

    VerifierResult(int ret, int err, int suc, int rgn, String vid) {
        this.ret = ret;
        this.err = err;
        this.suc = suc;
        this.rgn = rgn;
        this.vid = vid;
    }
}

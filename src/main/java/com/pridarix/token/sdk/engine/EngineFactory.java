/*
 * Maps an integer type code to a newly built engine. The eight codes in the switch are the only
 * ones recognised, and each is tied to one BaseEngine subclass.
 */
package com.pridarix.token.sdk.engine;

import com.pridarix.token.sdk.engine.impl.BaseEngine;
import com.pridarix.token.sdk.engine.impl.CodecEngineA;
import com.pridarix.token.sdk.engine.impl.CodecEngineB;
import com.pridarix.token.sdk.engine.impl.CodecEngineC;
import com.pridarix.token.sdk.engine.impl.Sha1Engine;
import com.pridarix.token.sdk.engine.impl.Sha256Engine;
import com.pridarix.token.sdk.engine.impl.Sha512Engine;
import com.pridarix.token.sdk.engine.impl.SuiteEngine;
import com.pridarix.token.sdk.engine.impl.SuiteHashEngine;

public class EngineFactory {
    public static Engine create(int type) {
        BaseEngine engine = null;
        switch (type) {
            case 0:
                engine = new Sha1Engine();
                break;

            case 1:
                engine = new Sha256Engine();
                break;

            case 2:
                engine = new Sha512Engine();
                break;

            case 23:
                engine = new CodecEngineA();
                break;

            case 24:
                engine = new CodecEngineB();
                break;

            case 25:
                engine = new CodecEngineC();
                break;

            case 28:
                engine = new SuiteHashEngine();
                break;

            case 29:
                engine = new SuiteEngine();
                break;
        }
        return engine;
    }
}

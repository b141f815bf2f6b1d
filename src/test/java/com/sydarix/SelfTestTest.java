/*
 * Builds a client over a test game folder, initializes the mod, runs the province self-test and
 * passes only if the log reports passes and no failures.
 */
package com.sydarix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class SelfTestTest {
    @Test
    void synchronousSelfTestPassesOnTheStandIn() {
        // Set before the client is built, because its game folder field is read from this property
        // when the constructor runs.
        System.setProperty("standin.gameDir", "target/test-game/selftest");
        new Minecraft();
        new SydaRix().onInitializeClient();
        RecordingLogger log = new RecordingLogger();
        ProvinceSelfTest.run(log);
        // The pattern [1-9]\d* makes a run with zero passes fail; on failure, every logged line
        // becomes the message.
        assertTrue(log.lines.stream().anyMatch(line -> line.matches(".*done: [1-9]\\d* passed, 0 failed.*")), String.join("\n", log.lines));
    }
}

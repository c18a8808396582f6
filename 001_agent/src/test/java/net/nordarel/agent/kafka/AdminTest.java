package net.nordarel.agent.kafka;

import net.nordarel.agent.TestEnv;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class AdminTest {

    /** Topics that already exist count as created; a topic the broker refuses stops createTopics. */
    @Test
    void refusedTopicIsNotTakenAsCreated() {
        TestEnv.kafka();
        String area = TestEnv.newArea();
        Admin.createTopics(area, TestEnv.BOOTSTRAP);
        Admin.createTopics(area, TestEnv.BOOTSTRAP);
        assertThrows(IllegalStateException.class, () -> Admin.createTopics(area + " b", TestEnv.BOOTSTRAP));
    }
}

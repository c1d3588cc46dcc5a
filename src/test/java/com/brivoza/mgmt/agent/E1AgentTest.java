package com.brivoza.mgmt.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class E1AgentTest {

    @Test
    void standaloneAgentRegistersItsBeansAndCallsItsConsole() throws Exception {
        E1Agent agent = AgentHome.agent();

        assertEquals(E1Agent.STANDALONE_AGENT, agent.getAgentType());
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        for (String type : new String[] { "jdeAgent", "management_agent_server", "ManagedTargets", "ManagedComponents" }) {
            assertTrue(mbs.isRegistered(new ObjectName("jde:targetType=" + type)), type);
        }
        assertEquals(AgentHome.home().getPath(), mbs.getAttribute(new ObjectName("jde:targetType=jdeAgent"), "jdeHome"));
        assertTrue(AgentHome.consoleCalled().await(20, TimeUnit.SECONDS), "the agent did not call the console of agent.properties");
    }
}

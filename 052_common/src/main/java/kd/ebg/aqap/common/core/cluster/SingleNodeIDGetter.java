/*
 * The node id is read once when the bean is built, so changing the property later has no effect.
 */
package kd.ebg.aqap.common.core.cluster;

import java.lang.management.ManagementFactory;

import org.springframework.stereotype.Component;

/**
 * 本节点标识
 * 取系统属性 ebg.node.id；未设置时为本进程的 "进程号@主机名"
 */
@Component
public class SingleNodeIDGetter {

    private final String nodeID = System.getProperty("ebg.node.id", ManagementFactory.getRuntimeMXBean().getName());

    public String nodeID() {
        return nodeID;
    }
}

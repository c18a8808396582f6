/*
 * Declares a deprecated source of bulk polling requests that streams device polling descriptors
 * and iterates the request blocks of each descriptor.
 */
package net.nordarel.agent.poller.request_table;

import java.util.Iterator;
import java.util.stream.Stream;

import net.nordarel.agent.poller.requests.ReqBlock;

@Deprecated
public interface BulkRequestsTable {

    void init();

    void close();

    Stream<DevicePollingDescriptor> streamDescriptors();

    Iterator<ReqBlock> iterator(DevicePollingDescriptor descriptor);

    long findUpdatedAt();
}

/*
 * Keeps bulk polling requests that arrive from a Kafka topic in a local RocksDB store and serves
 * them back per device. After init opens the database with four column families, the topic
 * listener passes each record to store: a marker record saves the latest updatedAt value, and any
 * other record becomes one entry per request block plus one descriptor entry, all keyed by a
 * prefix that starts with the descriptor's updatedAt. streamDescriptors and iterator read those
 * entries back, filtered by the stored updatedAt and by key prefix. A single scheduled thread runs
 * purge every minute to delete entries whose keys sort before the current updatedAt.
 */
package net.nordarel.agent.poller.request_table.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.poller.request_table.BulkRequestsTable;
import net.nordarel.agent.poller.request_table.DevicePollingDescriptor;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.log4j.Logger;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.FlushOptions;
import org.rocksdb.LRUCache;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

@Deprecated
public class BulkRequestsRocksDbTable implements BulkRequestsTable {

  /**
   * The logger name comes from the stack trace of a new Throwable, whose first frame is this
   * class.
   */
  private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

  private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

  private static final String REQUEST_BLOCKS_COLUMN_FAMILY = "request-blocks";
  private static final String DEVICE_POLLING_DESCRIPTOR_COLUMN_FAMILY = "device-polling-descr";
  private static final String UPDATED_AT_COLUMN_FAMILY = "updated-at";


  //*********************************************************************************************

  private final String uuid;
  private final String areaName;
  private final String region;
  private final String rocksDbPath;

  private RocksDB db = null;
  /**
   * RocksDB.open fills this list in the same order as the descriptor list built in init, and
   * columnFamilyHandleIndex maps each family name to a position here, so the two must change
   * together.
   */
  private final List<ColumnFamilyHandle> columnFamilyHandleList = new ArrayList<>();
  private final Map<String, Integer> columnFamilyHandleIndex = Maps.newTreeMap();
  private ScheduledExecutorService executor = null;
  /**
   * Held while iterator() reads and advances its native iterator, so a read and its step forward
   * happen as one unit.
   */
  private final Object sentinel = new Object();

  //*********************************************************************************************

  public BulkRequestsRocksDbTable(String uuid, String areaName, String region) {
    this.uuid = uuid;
    this.areaName = areaName;
    this.region = region;
    // Reads the JVM system property HOME, not the environment variable; the path is fixed once the
    // object is built.
    this.rocksDbPath = System.getProperty("HOME") + File.separator + "data/bulk-queries";
    this.executor = Executors.newScheduledThreadPool(1);
    // The first purge runs one minute after construction, then once a minute on the executor's
    // single thread.
    this.executor.scheduleAtFixedRate(this::purge, 1, 1, TimeUnit.MINUTES);
  }

  private void purge() {
    long latestUpdatedAt = findUpdatedAt();
    // A result of 0 means no marker is stored or it could not be read, so nothing is deleted.
    if (latestUpdatedAt == 0) {
      return;
    }
    purge(REQUEST_BLOCKS_COLUMN_FAMILY, latestUpdatedAt);
    purge(DEVICE_POLLING_DESCRIPTOR_COLUMN_FAMILY, latestUpdatedAt);
  }

  private void purge(String columnFamily, long latestUpdatedAt) {
    ColumnFamilyHandle columnFamilyHandle = getColumnHandle(columnFamily);
    log.info("clearing stale device poller descriptors and request batches in " + columnFamily);
    Stopwatch sw = Stopwatch.createStarted();
    // Keys are compared as strings against this bound: with latestUpdatedAt 500 the bound is
    // "500-", so "499-..." sorts before it and is deleted, while "500-..." has the bound as a
    // prefix, sorts after it and is kept.
    String firstCurrent = String.valueOf(latestUpdatedAt) + "-";
    RocksIterator riter = db.newIterator(columnFamilyHandle);
    int count = 0;
    for (riter.seekToFirst(); riter.isValid(); riter.next()) {
      String key = new String(riter.key());
      if (key.compareTo(firstCurrent) < 0) {
        try {
          db.delete(columnFamilyHandle, riter.key());
          count += 1;
        } catch (RocksDBException e) {
          log.error("", e);
        }
      }
    }
    riter.close();

    try {
      // Waits until the flush completes, so the deletions are written to disk before the count is
      // logged.
      db.flush(new FlushOptions().setWaitForFlush(true), columnFamilyHandle);
    } catch (RocksDBException e) {
      log.error(e);
    }

    log.info(count + " entries cleared in " + sw);
  }

  @Override
  public void init() {

    // The native library must be loaded before any RocksDB options or handles are created below.
    RocksDB.loadLibrary();

    try (final ColumnFamilyOptions cfOpts = new ColumnFamilyOptions()
        .optimizeUniversalStyleCompaction()) {

      // Entry order fixes each handle's position in columnFamilyHandleList, which the indices 0 to
      // 3 below rely on.
      final List<ColumnFamilyDescriptor> cfDescriptors = Arrays.asList(
          new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY, cfOpts),
          new ColumnFamilyDescriptor(DEVICE_POLLING_DESCRIPTOR_COLUMN_FAMILY.getBytes(), cfOpts),
          new ColumnFamilyDescriptor(REQUEST_BLOCKS_COLUMN_FAMILY.getBytes(), cfOpts),
          new ColumnFamilyDescriptor(UPDATED_AT_COLUMN_FAMILY.getBytes(), cfOpts)
      );

      columnFamilyHandleIndex.put(new String(RocksDB.DEFAULT_COLUMN_FAMILY), 0);
      columnFamilyHandleIndex.put(DEVICE_POLLING_DESCRIPTOR_COLUMN_FAMILY, 1);
      columnFamilyHandleIndex.put(REQUEST_BLOCKS_COLUMN_FAMILY, 2);
      columnFamilyHandleIndex.put(UPDATED_AT_COLUMN_FAMILY, 3);

      // A 1 GiB row cache, set on DBOptions, so it applies to the whole database rather than to
      // one family.
      LRUCache cache = new LRUCache(1L * 1024 * 1024 * 1024);

      final DBOptions options = new DBOptions()
          .setCreateIfMissing(true)
          .setCreateMissingColumnFamilies(true)
          .setRowCache(cache);

      try {
        // The topic listener is registered only after the database opens. If opening fails, init
        // throws with the cause, so db is never left null behind a successful init.
        db = RocksDB.open(options, rocksDbPath, cfDescriptors, columnFamilyHandleList);
        TopicListener topicListener = TopicListener.getInstance();
        topicListener.setBulkQueriesTableListener(this::store);
      } catch (RocksDBException openException) {
        throw new IllegalStateException("Can not open database " + rocksDbPath, openException);
      }
    }
  }

  @Override
  public void close() {
    if (db != null) {
      // Every column family handle is closed before the database itself, as RocksDB requires.
      for (ColumnFamilyHandle columnFamilyHandle : columnFamilyHandleList) {
        // closing column family C++ handlers before closing the database
        columnFamilyHandle.close();
      }
      db.close();
      db = null;
    }

    if (executor != null) {
      // shutdownNow interrupts a purge in progress and cancels the scheduled repeats.
      executor.shutdownNow();
    }
  }

  /**
   * The descriptor entry and all of its block entries share this prefix, so blocks can be found by
   * prefix seek, and putting updatedAt first lets purge drop an entire generation by key order.
   */
  private String makeKey(DevicePollingDescriptor descriptor) {

    return descriptor.getUpdatedAt()
        + "-"
        + descriptor.getAddress()
        + "-"
        + descriptor.getType()
        + "-"
        + descriptor.getCommand();
  }

  private ColumnFamilyHandle getColumnHandle(String columnName) {
    // Works only after init has filled the handle list; a name missing from the index makes get
    // return null, and unboxing it throws NullPointerException.
    return columnFamilyHandleList.get(columnFamilyHandleIndex.get(columnName));
  }

  /**
   * Writes the same key layout as the record-based store below, without the updated_at marker
   * case.
   */
  private void store(BulkRequest request) {
    DevicePollingDescriptor descriptor = new DevicePollingDescriptor(request);
    ColumnFamilyHandle columnFamilyHandle = getColumnHandle(REQUEST_BLOCKS_COLUMN_FAMILY);

    String keyPrefix = makeKey(descriptor);

    for (ReqBlock rb : request.getRequests()) {

      try {
        // serialize and store request block

        byte[] bytes = mapper.writeValueAsBytes(rb);
        // Zero-padding to 20 digits makes string order match numeric order for non-negative
        // offsets: offset 5 gives suffix "-00000000000000000005", which sorts before offset 40's
        // "-00000000000000000040".
        String key = keyPrefix + String.format("-%020d", rb.getTimeOffsetNs());
        db.put(columnFamilyHandle, key.getBytes(), bytes);

        if (Utils.getDebugLevel() > 0) {
          log.info("<<< key=" + key + ", blocks=" + rb.getHandles().size());
        }

      } catch (Exception e) {
        log.error(e);
      }

    }

    // serialize and store device descriptor
    ColumnFamilyHandle requestColumnFamilyHandle = getColumnHandle(DEVICE_POLLING_DESCRIPTOR_COLUMN_FAMILY);
    try {
      byte[] bytes = mapper.writeValueAsBytes(descriptor);
      db.put(requestColumnFamilyHandle, keyPrefix.getBytes(), bytes);
    } catch (Exception e) {
      log.error(e);
    }
  }

  /**
   * Registered with the topic listener in init, so it only runs once the database is open.
   */
  private void store(ConsumerRecord<String, Serializable> record) {
    BulkRequest request = (BulkRequest) record.value();
    String recordKey = record.key();

    // A marker record carries only the current generation's updatedAt; no blocks or descriptor are
    // stored for it.
    if (recordKey.startsWith("updated_at")) {
      log.info("storing updatedAt=" + request.getUpdatedAt());
      // Stored as decimal text so that findUpdatedAt can read it back with Long.parseLong.
      byte[] bytes = String.valueOf(request.getUpdatedAt()).getBytes();
      ColumnFamilyHandle updatedAtHandle = getColumnHandle(UPDATED_AT_COLUMN_FAMILY);
      try {
        db.put(updatedAtHandle, "updated_at".getBytes(), bytes);
      } catch (RocksDBException e) {
        log.error("", e);
      }
      return;
    }

    DevicePollingDescriptor descriptor = new DevicePollingDescriptor(request);
    ColumnFamilyHandle columnFamilyHandle = getColumnHandle(REQUEST_BLOCKS_COLUMN_FAMILY);

    String keyPrefix = makeKey(descriptor);

    for (ReqBlock rb : request.getRequests()) {

      try {
        // serialize and store request block

        byte[] bytes = mapper.writeValueAsBytes(rb);
        String key = keyPrefix + String.format("-%020d", rb.getTimeOffsetNs());
        db.put(columnFamilyHandle, key.getBytes(), bytes);

        if (Utils.getDebugLevel() > 0) {
          log.info("<<< key=" + key + ", blocks=" + rb.getHandles().size());
        }

      } catch (Exception e) {
        log.error(e);
      }

    }

    // serialize and store device descriptor
    ColumnFamilyHandle requestColumnFamilyHandle = getColumnHandle(DEVICE_POLLING_DESCRIPTOR_COLUMN_FAMILY);
    try {
      byte[] bytes = mapper.writeValueAsBytes(descriptor);
      db.put(requestColumnFamilyHandle, keyPrefix.getBytes(), bytes);
    } catch (Exception e) {
      log.error(e);
    }
  }

  @Override
  public long findUpdatedAt() {
    ColumnFamilyHandle updatedAtHandle = getColumnHandle(UPDATED_AT_COLUMN_FAMILY);
    try {
      // Both a missing marker and a value that fails to parse return 0, which callers treat as no
      // generation known yet.
      byte[] bytes = db.get(updatedAtHandle, "updated_at".getBytes());
      if (bytes == null) {
        return 0;
      }
      return Long.parseLong(new String(bytes));
    } catch (Exception e) {
      log.error("", e);
    }
    return 0;
  }

  @Override
  public Stream<DevicePollingDescriptor> streamDescriptors() {

    long updatedAt = findUpdatedAt();

    ColumnFamilyHandle descriptorColumnFamilyHandle = getColumnHandle(DEVICE_POLLING_DESCRIPTOR_COLUMN_FAMILY);

    // Cache filling is off so a full scan does not evict hot rows; the native iterator stays open
    // until the returned stream is closed.
    RocksIterator riter = db.newIterator(descriptorColumnFamilyHandle, new ReadOptions().setFillCache(false).setPinData(false));
    riter.seekToFirst();

    AbstractIterator<DevicePollingDescriptor> iter = new AbstractIterator<DevicePollingDescriptor>() {
      @Override
      protected DevicePollingDescriptor computeNext() {

        // A descriptor that fails to deserialize is logged and yielded as a null element, and
        // iteration continues.
        if (riter.isValid()) {
          DevicePollingDescriptor request;
          try {
            request = mapper.readValue(riter.value(), DevicePollingDescriptor.class);
          } catch (IOException e) {
            log.error(e);
            request = null;
          }
          riter.next();
          return request;
        }
        return endOfData();
      }
    };

    Spliterator<DevicePollingDescriptor> spliter = Spliterators.spliteratorUnknownSize(iter, 1024);

    // With no stored updatedAt every descriptor passes; otherwise only those from the current
    // generation do. Callers must close the stream, for example with try-with-resources, to
    // release the native iterator.
    return StreamSupport.stream(spliter, false)
        .filter(br -> updatedAt == 0 || br.getUpdatedAt() == updatedAt)
            .onClose(riter::close);

  }

  @Override
  public Iterator<ReqBlock> iterator(final DevicePollingDescriptor descriptor) {
    String keyPrefix = makeKey(descriptor);

    RocksIterator riter = db.newIterator(getColumnHandle(REQUEST_BLOCKS_COLUMN_FAMILY), new ReadOptions().setFillCache(false).setPinData(false));
    // seek places the iterator at the first key equal to or greater than the prefix, so this
    // descriptor's blocks follow in ascending time-offset order.
    riter.seek(keyPrefix.getBytes());

    return new AbstractIterator<ReqBlock>() {
      @Override
      protected ReqBlock computeNext() {
          byte[] value = null;
          String key = "";
          // The key and value are copied out under the lock, and deserialization happens after it
          // is released.
          synchronized (sentinel) {
              if (riter.isValid()) {
                key = new String(riter.key());
                if (key.startsWith(keyPrefix)) {
                  value = riter.value();
                  riter.next();
                }
              }
          }
          // A null value means the iterator is exhausted or has moved past this descriptor's
          // prefix.
          if (value != null) {
            ReqBlock rb;
            try {
              rb = mapper.readValue(value, ReqBlock.class);
              if (Utils.getDebugLevel() > 0) {
                log.info(">>> key=" + key + ", blocks=" + rb.getHandles().size());
              }
              return rb;
            } catch (IOException e) {
              log.error(e);
              return null;
            }
          }
          // The native iterator is closed at the end of the sequence; AbstractIterator does not
          // call computeNext again once endOfData has been returned.
          riter.close();
        return endOfData();
      }
    };
  }
}

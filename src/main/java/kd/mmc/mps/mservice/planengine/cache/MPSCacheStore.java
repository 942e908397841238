/*
 * Wraps the cache service of one region as a Redis-like key/value, counter and hash store. Values
 * pass through encode and decode (Hessian, then gzip), and every key and hash field name is
 * prefixed with "mpscalc-" plus ctxId. Each write records its unprefixed key in keyToItem. A Timer
 * started by the constructor then keeps re-applying the expiry to those keys, and close() stops
 * the timer and deletes every recorded key once.
 */
package kd.mmc.mps.mservice.planengine.cache;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.business.framework.cache.CacheService;
import kd.mpscmm.msplan.mservice.framework.factory.CacheServiceFactory;

/**
 * 基于类似Redis工作的缓存实现，基于Map<String,Object>数据和方法，方法使用同Redis的部分<br>
 * 特别注意：使用此类本身会带来序列化开销，请谨慎使用
 *
 */
public class MPSCacheStore {

	private final Log log = LogFactory.getLog(MPSCacheStore.class);
	/**
	 * Limit in bytes, 1048576, on the summed encoded field and value lengths that mapMSet sends in
	 * one hmset call.
	 */
	private final int msetSplitMinSize = 1024 * 1024;// 批量设置时的拆分阈值（1M）
	/**
	 * Expiry of 7200, passed with every write and every renewal.
	 */
	private static int timeout = 2 * 60 * 60;// 2小时
	private final AtomicBoolean cleared = new AtomicBoolean();
	/**
	 * Keys are the unprefixed logical keys, so renewal and clear must pass them through encodeKey
	 * again.
	 */
	private ConcurrentHashMap<String, Item> keyToItem = new ConcurrentHashMap<String, Item>();// 已写入的key，用于定时续期及关闭时清除
	/**
	 * Returned by encode for null; decode maps an empty array back to null, so null values
	 * round-trip.
	 */
	private static final byte[] empty_bs = new byte[] {};

	private final String region;
	/**
	 * 当前进程的key前缀，便于在需要清空数据时判断
	 */
	protected final String keyPrefix;
	private String ctxId;

	/**
	 * Every instance starts its own Timer thread here, with timeout / 2 as both first delay and
	 * period; it runs until close() cancels it.
	 */
	public MPSCacheStore(String region, String ctxId) {
		this.region = region;
		this.ctxId = ctxId;
		this.keyPrefix = "mpscalc-" + this.ctxId;
		this.autoExtendCacheTimer = new Timer();
		this.autoExtendCacheTimer.scheduleAtFixedRate(autoExtendCacheTask, timeout / 2, autoExtendCacheLoopPeriod);
	}

	/**
	 * 获取重定向后的key，以免跟其它业务冲突
	 * 
	 * @param key
	 * @return
	 */
	protected final String encodeKey(String key) {
		// No separator is added: prefix "mpscalc-c1" and key "a" give "mpscalc-c1a".
		return keyPrefix + key;
	}

	protected final String decodeKey(byte[] bs) {
		// Reverses encodeKey for the raw hash field names from hgetAll by cutting off
		// keyPrefix.length() characters.
		return new String(bs, StandardCharsets.UTF_8).substring(keyPrefix.length());
	}

	public final CacheService getCacheService() {
		// Fetches a fresh service on every call; each caller closes it with try-with-resources.
		return CacheServiceFactory.getCacheService(this.region);
	}

	/**
	 * Hessian writes into a gzip stream over an in-memory buffer; the output is flushed and closed
	 * and gos.finish() writes the gzip trailer before the bytes are taken. IOException is rethrown
	 * unchecked.
	 */
	public static final byte[] encode(Object object) {
		if (object == null)
			return empty_bs;

		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024)) {
			try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
				Hessian2Output output = new Hessian2Output(gos);
				output.writeObject(object);
				output.getBytesOutputStream().flush();
				output.close();
				gos.finish();
				return bos.toByteArray();
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Mirrors encode: a null or empty array gives null, and any failure, such as bytes that are
	 * not gzip, becomes a RuntimeException.
	 */
	public static final Object decode(byte[] bs) {
		if (bs == null || bs.length == 0)
			return null;

		try (InputStream is = new ByteArrayInputStream(bs)) {
			try (GZIPInputStream gis = new GZIPInputStream(is)) {
				Hessian2Input instance = new Hessian2Input(gis);
				Object ret = instance.readObject();
				instance.close();
				return ret;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.get", "get")) {
				byte[] bs = cache.getByteValue(encodeKey(key));
				// A null or empty stored value decodes to null.
				return (T) decode(bs);
			}
		}
	}

	private void removeItem(String key) {
		keyToItem.remove(key);
	}

	/**
	 * putIfAbsent keeps the first Item when two threads race, so a repeated write never replaces a
	 * tracked entry.
	 */
	private void updateItem(String key) {
		Item item = keyToItem.get(key);
		if (item == null) {
			item = new Item(key);
			keyToItem.putIfAbsent(key, item);
		}
	}

	public <T> void set(String key, T value) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.set", "set")) {
				cache.put(encodeKey(key), MPSCacheStore.encode(value), timeout);
				updateItem(key);
			}
		}
	}

	/**
	 * The counter is stored by incrBy as a plain number, not through encode, so it must be read
	 * with getInc rather than get. Every call refreshes the expiry and returns the new total.
	 */
	public long inc(String key, long inc) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore", "inc")) {
				String cacheKey = encodeKey(key);
				long c = cache.incrBy(cacheKey, inc);
				cache.expire(cacheKey, MPSCacheStore.timeout);
				updateItem(key);
				return c;
			}
		}
	}

	public long getInc(String key) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore", "getInc")) {
				String text = cache.get(encodeKey(key));
				// A missing or empty counter reads as 0; a non-numeric value makes parseLong throw
				// NumberFormatException.
				if (text == null || text.length() == 0)
					return 0;

				return Long.parseLong(text);
			}
		}
	}

	public void remove(String key) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.remove", "remove")) {
				cache.remove(encodeKey(key));
				removeItem(key);
				// Logs the stack of a fresh Exception to show which caller removed the key.
				log.info("remove key:" + key + ", " + ExceptionUtils.getExceptionStackTraceMessage(new Exception()));
			}
		}
	}

	/**
	 * 给某个hash的字段设置值
	 * 
	 * @param type
	 * @param field
	 * @param value
	 */
	public <T> void mapSet(String type, String field, T value) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.mapSet", "mapSet")) {
				String cacheKey = encodeKey(type);
				// The field name is prefixed too, and mapGetAll relies on this when it strips the
				// prefix.
				cache.hset(cacheKey, encodeKey(field).getBytes(StandardCharsets.UTF_8), MPSCacheStore.encode(value));
				cache.expire(cacheKey, MPSCacheStore.timeout);
				// The hash is tracked by its type key, so renewal and clear treat the whole hash
				// as one entry.
				updateItem(type);
			}
		}
	}

	/**
	 * 给某个hash的字段批量设置值
	 * 
	 * @param type
	 * @param valueMap
	 */
	public <T> void mapMSet(String type, Map<String, T> valueMap) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.mapMSet", "mapMSet")) {
				String cacheKey = encodeKey(type);
				// Entries build up here until their size reaches msetSplitMinSize. For example,
				// three entries of about 400 KB each reach 1.2 MB on the third, and all three are
				// sent together before the batch restarts.
				Map<byte[], byte[]> map = new HashMap<>(256);
				int size = 0;
				Iterator<Map.Entry<String, T>> iter = valueMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, T> entry = iter.next();
					byte[] key = encodeKey(entry.getKey()).getBytes(StandardCharsets.UTF_8);
					byte[] value = MPSCacheStore.encode(entry.getValue());
					map.put(key, value);

					size += key.length + value.length;
					if (size >= msetSplitMinSize) {
						cache.hmset(cacheKey, map);
						map.clear();
						size = 0;
					}
				}

				// Sends the remainder below the limit. With an empty valueMap no hmset happens,
				// but the expiry and tracking below still run.
				if (!map.isEmpty())
					cache.hmset(cacheKey, map);

				cache.expire(cacheKey, MPSCacheStore.timeout);
				updateItem(type);
			}
		}
	}

	/**
	 * 读取某个hash指定key的值
	 * 
	 * @param type
	 * @param field
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T mapGet(String type, String field) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.mapGet", "mapGet")) {
				byte[] bs = cache.hget(encodeKey(type), encodeKey(field).getBytes(StandardCharsets.UTF_8));
				return (T) MPSCacheStore.decode(bs);
			}
		}
	}

	/**
	 * 读取某个hash多个指定key的值
	 * 
	 * @param type
	 * @param fields
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> Map<String, T> mapMGet(String type, String... fields) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.mapMGet", "mapMGet")) {
				Map<String, T> ret = new HashMap<>(fields.length);
				List<byte[]> bfields = new ArrayList<>(fields.length);
				for (String field : fields) {
					bfields.add(encodeKey(field).getBytes(StandardCharsets.UTF_8));
				}
				// hmget is expected to return values in the order of the fields, because index i
				// pairs each value with its field. A repeated field gives one map entry, holding
				// the later value.
				List<byte[]> values = cache.hmget(encodeKey(type), bfields.toArray(new byte[bfields.size()][]));
				int i = 0;
				for (String field : fields) {
					ret.put(field, (T) MPSCacheStore.decode(values.get(i++)));
				}
				return ret;
			}
		}
	}

	/**
	 * 读取某个hash的所有值
	 * 
	 * @param type
	 * @return
	 */
	public <T> Map<String, T> mapGetAll(String type) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.mapGetAll", "mapGetAll")) {
				Map<byte[], byte[]> rawMap = cache.hgetAll(encodeKey(type));
				// Returns an immutable empty map when the hash holds nothing.
				if (rawMap.isEmpty())
					return Collections.emptyMap();

				@SuppressWarnings("unchecked")
				Map<String, T> ret = new HashMap<>(rawMap.size());
				for (Map.Entry<byte[], byte[]> entry : rawMap.entrySet()) {
					String key = decodeKey(entry.getKey());
					@SuppressWarnings("unchecked")
					T value = (T) MPSCacheStore.decode(entry.getValue());
					ret.put(key, value);
				}
				return ret;
			}
		}
	}

	/**
	 * 删除某个field
	 * 
	 * @param type
	 * @param field
	 */
	public void mapRemove(String type, String field) {
		try (CacheService cache = getCacheService()) {
			try (TraceSpan ts = Tracer.create("MPSCacheStore.mapRemove", "mapRemove")) {
				// Deletes one field from the hash; the type stays tracked for renewal and clear,
				// since other fields may remain.
				cache.remove(encodeKey(type), new String[] { encodeKey(field) });
				updateItem(type);
			}
		}
	}

	private AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * compareAndSet makes close() run only once. A failure while cancelling the timer is ignored
	 * so that clear() still runs.
	 */
	public void close() {
		if (closed.compareAndSet(false, true)) {
			try {
				this.autoExtendCacheTimer.cancel();
			} catch (Throwable th) {
				// ignore
			}
			clear();
		}
	}

	/**
	 * 清除当前进程写入的所有key
	 */
	private void clear() {
		if (cleared.compareAndSet(false, true)) {
			try (CacheService cache = getCacheService()) {
				try (TraceSpan ts = Tracer.create("MPSCacheStore", "clearOnce")) {
					// Copies and then empties the tracking map before deleting, so the renewal
					// task finds no keys left to extend.
					List<String> keys = new ArrayList<>(keyToItem.keySet());
					keyToItem.clear();
					for (String key : keys) {
						cache.remove(encodeKey(key));
					}
					log.info("MPSCalc" + ctxId + " redis store clear " + keys.size() + " keys, keys:"
							+ Arrays.toString(keys.toArray()));
				}
			}
		}
	}

	/**
	 * Records a tracked key and the time of its first write.
	 */
	private static class Item implements Comparable<Item> {
		String key;
		long timestamp;

		Item(String key) {
			this.key = key;
			this.timestamp = System.currentTimeMillis();
		}

		@Override
		public int compareTo(Item o) {
			return (int) (this.timestamp - o.timestamp);
		}
	}

	private Timer autoExtendCacheTimer = null;
	/**
	 * Static fields initialise in textual order, so this reads timeout as 7200 and yields 3600.
	 */
	private static int autoExtendCacheLoopPeriod = (timeout / 2);

	private TimerTask autoExtendCacheTask = new TimerTask() {
		@Override
		public void run() {
			extendCacheTask();
		}
	};

	/**
	 * 定时扩展cache的过期时间 避免redis expire时间到自动清理
	 * 
	 */
	private void extendCacheTask() {
		// Works on a snapshot of the tracked items, so writes made during a run are picked up on
		// the next run. In lightweight deployment nothing is renewed.
		ArrayList<Item> list = new ArrayList<>();
		list.addAll(keyToItem.values());
		if (Instance.isLightWeightDeploy()) {
			return;
		}
		try (CacheService cache = getCacheService()) {
			Iterator<Item> iter = list.iterator();
			while (iter.hasNext()) {
				// Checked before each key, so close() ends a run part-way through.
				if (closed.get())// 已关闭则停止续期
					break;

				// Errors are swallowed one key at a time, so a single failed expire call does not
				// stop the renewal of the others.
				try {
					Item item = iter.next();
					String cacheKey = encodeKey(item.key);
					cache.expire(cacheKey, timeout);// 继续保持2个小时有效期
				} catch (Throwable th) {
					// ignore
				}
			}
		}
	}
}

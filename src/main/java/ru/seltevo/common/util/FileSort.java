/*
 * Sorts more values than fit comfortably in memory using an external merge sort. add and addAll
 * collect values in a buffer; once the buffer is full, it is sorted and written to a temporary
 * file as a run of serialized objects. iterator() returns the sorted buffer directly when no runs
 * exist. Otherwise it opens one FileIterator per run, adds the sorted buffer, and merges them with
 * MergeIterator, which always returns the smallest current head. clear (also called by recycle and
 * finalize) deletes the run files. Values must be serializable, and a null value ends its source.
 */
package ru.seltevo.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.Recyclable;

/**
 * Класс реализует сортировку большого обьема данных на диске
 *
 *
 */
public class FileSort<V>  implements Iterable<V>, Recyclable {

	/**
	 * At least 10000, because the constructor raises any smaller value.
	 */
	private final int chunkSize;

	private final Comparator<V> comparator;

	private List<V> buffer;

	private boolean sorted;

	class SortRun {

		final File file;

		private SortRun(List<V> buffer) throws IOException {
			// The instance id in the prefix tells apart the temp files of different FileSort
			// objects.
			file = File.createTempFile("sort" + id + "_", null);
			writeFile(file, buffer);
		}

	}

	private final List<SortRun> runs = new ArrayList<SortRun>();

	private static final AtomicLong idCounter = new AtomicLong();

	private final long id;

	public FileSort(Comparator<V> c, int chunkSize) {
		// For example, a requested size of 500 becomes 10000, while 400000 stays 400000.
		this.chunkSize = Math.max(chunkSize, 10000);
		this.comparator = c;
		this.id = idCounter.incrementAndGet();
		buffer = new ArrayList<V>(this.chunkSize);
		sorted = false;
	}

	public void add(V value) throws IOException {
		// The buffer is flushed lazily, before the value that would overflow it, so a buffer of
		// exactly chunkSize stays in memory until one more add.
		if (buffer.size() >= chunkSize) {
			Collections.sort(buffer, comparator);
			SortRun run = new SortRun(buffer);
			runs.add(run);
			// The run is already on disk and keeps only the file, so the list can be reused.
			buffer.clear();
		}
		buffer.add(value);
		sorted = false;
	}
	public void addAll(Collection<V> values) throws IOException {
		for(V value : values) {
			if (buffer.size() >= chunkSize) {
				Collections.sort(buffer, comparator);
				SortRun run = new SortRun(buffer);
				runs.add(run);
				buffer.clear();
			}
			buffer.add(value);
		}
		sorted = false;
	}

	/**
	 * Writes one object per element; FileIterator reads until the stream fails at its end.
	 */
	protected void writeFile(File file, List<V> collection) throws FileNotFoundException, IOException {
		ObjectOutputStream writer = new ObjectOutputStream(
				new BufferedOutputStream(new FileOutputStream(file),32768));

		int size = collection.size();
		try {
			for(int i=0; i<size; i++)
				writer.writeObject(collection.get(i));

			writer.flush();
		} finally {
			writer.close();
		}
	}

	class FileIterator implements Closeable, Iterator<V> {

		private final ObjectInputStream stream;

		private V pending;

		public FileIterator(File file) throws FileNotFoundException, IOException {
			stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file),32768));
		}

		/**
		 * Reads one object ahead into pending. An IOException, including end of file, closes the
		 * stream and makes this return false. Calling next without hasNext returns null.
		 */
		public boolean hasNext() {
			if (pending==null) {
				try {
					pending = (V)stream.readObject();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					pending = null;
					try { stream.close(); } catch (IOException ignore) {}
				}
			}
			return pending!=null;
		}

		public V next() {
			Object value = pending;
			pending = null;
			return (V)value;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void close() throws IOException {
			stream.close();
		}

	}

	protected Iterator<V> readFile(File file) throws IOException {
		return new FileIterator(file);
	}

	static class SourceHead<V> {

		final Iterator<V> source;
		V head;

		SourceHead(Iterator<V> source) {
			this.source = source;
			// Needs at least one element in the source, so MergeIterator checks hasNext before
			// building a SourceHead.
			head = source.next();
		}

		public V advance() {
			V value = head;
			// Once the source is exhausted, head becomes null, which MergeIterator treats as the
			// signal to drop this source.
			if (value!=null) head = (source.hasNext()) ? source.next() : null;
			return value;
		}

	}

	static class HeadComparator<V> implements Comparator {

		private final Comparator<V> comparator;

		HeadComparator(Comparator<V> c) {
			this.comparator = c;
		}

		public int compareHeads(SourceHead<V> s1, SourceHead<V> s2) {
			return comparator.compare(s1.head, s2.head);
		}

		public int compare(Object o1, Object o2) {
			return compareHeads((SourceHead<V>)o1, (SourceHead<V>)o2);
		}

	}

	static class MergeIterator<V> implements Iterator<V> {

		SourceHead<V>[] heads;

		final HeadComparator<V> headOrder;

		int current;

		public MergeIterator(List<Iterator<V>> sources, Comparator<V> ordering) {
			List<SourceHead<V>> l = new ArrayList<SourceHead<V>>(sources.size());
			for(int i=0, imax=sources.size(); i<imax; i++)
				if (sources.get(i).hasNext()) l.add(new SourceHead<V>(sources.get(i)));
			heads = l.toArray(new SourceHead[sources.size()]);
			headOrder = new HeadComparator(ordering);
			// After sorting, heads[0] holds the smallest value, so current starts at 0.
			Arrays.sort(heads, headOrder);
			current = 0;
		}

		public boolean hasNext() {
			// Exhausted sources are removed in next, so the array is non-empty while any value
			// remains.
			if (heads.length==0) return false;
			return true;
		}

		public V next() {
			SourceHead<V>[] hh = heads;
			int idx = current;
			SourceHead<V> h = hh[idx];
			Object result = h.advance();
			// The exhausted source is cut out of the array and closed, and the search restarts
			// from index 0.
			if (h.head==null) {
				SourceHead<V>[] hh2 = new SourceHead[hh.length-1];
				System.arraycopy(hh, 0, hh2, 0, idx);
				System.arraycopy(hh, idx+1, hh2, idx, hh2.length-idx);
				hh = hh2; heads = hh;
				if (h.source instanceof Closeable) try {
					((Closeable)h.source).close();
				} catch (IOException ignore) {}
				if (hh.length<1) return (V)result;
				idx=0; h = hh[idx]; current = idx;
			}
			switch(hh.length) {
				case 1: break;
				case 2: {
					if (headOrder.compareHeads(hh[0],hh[1])>0) idx = 1; else idx = 0; current = idx;
					break;
				}
				case 3: {
					// Picks the smallest of three heads. For heads 5, 3, 7: 5>3, then 3>7 is
					// false, so idx becomes 1.
					idx = (headOrder.compareHeads(hh[0], hh[1])>0) ? ((headOrder.compareHeads(hh[1],hh[2])>0) ? 2 : 1) : (headOrder.compareHeads(hh[0],hh[2])>0) ? 2 : 0; current = idx;
					break;
				}
				default: {
					int r1 = idx;
					// Scans past the previous minimum and then wraps around from 0. Strict > keeps
					// the first-scanned head on ties. With four heads and a previous minimum at 2,
					// the order checked is 3, 0, 1.
					for(int i=r1+1; i<hh.length; i++) {
						if (headOrder.compareHeads(h, hh[i])>0) { h = hh[i]; idx = i; }
					}
					for(int i=0; i<r1; i++) {
						if (headOrder.compareHeads(h, hh[i])>0) { h = hh[i]; idx = i; }
					}
                    current = idx;
				}
			}
			return (V)result;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Closes any streams left open if iteration stops early.
		 */
		protected void finalize() throws Throwable {
			SourceHead<V>[] hh = heads;
			if (hh!=null && hh.length>0) for (int i=0, imax=hh.length; i<imax; i++) {
				Iterator<V> source = hh[i].source;
				if (source instanceof Closeable) ((Closeable)source).close();
			}
		}

	}

	public Iterator<V> iterator() {
		if (runs.size()==0) {
			// The sorted flag skips re-sorting when iterating again without new adds.
			if (!sorted) {
				Collections.sort(buffer, comparator);
				sorted = true;
			}
			return buffer.iterator();
		} else {
			List<Iterator<V>> list = new ArrayList<Iterator<V>>();
			try {
				// Each call opens fresh streams, so the values can be iterated more than once.
				for(SortRun run : runs) list.add(readFile(run.file));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			if (buffer.size()>0) {
				if (!sorted) {
					Collections.sort(buffer, comparator);
					sorted = true;
				}
				list.add(buffer.iterator());
			}
			return new MergeIterator<V>(list, comparator);
		}
	}

	public void clear() {
		for(SortRun run : runs) {
			run.file.delete();
		}
		runs.clear();
		buffer.clear();
		sorted = false;
	}

	public void recycle() {
		clear();
	}

	/**
	 * Deletes leftover run files if clear was never called.
	 */
	protected void finalize() throws Throwable {
		if (runs.size()>0) recycle();
	}

	/**
	 * Для теста
	 *
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {

		FileSort<Integer> sort = new FileSort<Integer>(new Comparator<Integer>(){

			public int compare(Integer o1, Integer o2) {
				// Subtraction cannot overflow here because the test values lie in [0, 100000000).
				return o1.intValue() - o2.intValue();
			}

		}, 200000 * 2);

		System.gc(); System.gc(); System.gc();
		System.out.println(Utils.memoryStatus());

		Random r = new Random();
		int n = 1000000;
		int m = 100000000;

		// With a chunk size of 400000, runs are written on the 400001st and 800001st adds. 200000
		// values stay in the buffer, so three sources are merged.
		for(int i=0; i<n; i++) sort.add(r.nextInt(m));

		System.gc(); System.gc(); System.gc();
		System.out.println(Utils.memoryStatus());

		int min = Integer.MIN_VALUE;
		for(Integer i : sort) {
			if (min>i.intValue()) System.out.println("ERROR");
			min = i;
		}

		min = Integer.MIN_VALUE;
		// The second pass checks that iteration can be repeated with the same order.
		for(Integer i : sort) {
			if (min>i.intValue()) System.out.println("ERROR");
			min = i;
		}

		sort.recycle();

		System.gc(); System.gc(); System.gc();
		System.out.println(Utils.memoryStatus());

	}

}

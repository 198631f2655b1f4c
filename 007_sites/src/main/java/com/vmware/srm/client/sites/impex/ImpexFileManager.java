/*
 * Keeps temporary impex files in a single directory under the web application's real path and
 * deletes each file after a period without access. getOutputStream and getInputStream hand out
 * wrappers around file streams, and every read, write, skip, flush or close on a wrapper pushes
 * back a scheduled delete task, held per file name in a shared concurrent map. Closing an input
 * wrapper deletes the file at once, while closing an output wrapper leaves it for the normal delay
 * so it can still be read back. init must run once before any file path is built.
 */
package com.vmware.srm.client.sites.impex;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.impl.common.Utils;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpexFileManager {
   /**
    * Each method forwards to the file stream under a lock on that stream, so a delete task on a
    * scheduler thread, which closes the stream, cannot interleave with a write; the finally block
    * resets the deletion timer even when the write fails.
    */
   private final class OutputStreamWrapper extends OutputStream
                                           implements FileHandle {
      private final Logger LOGGER = LoggerFactory.getLogger(OutputStreamWrapper.class);

      private final String       _name;
      private final OutputStream _os;

      OutputStreamWrapper(String name, OutputStream os) {
         this._os = os;
         this._name = name;
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
         try {
            synchronized (_os) {
               _os.write(b, off, len);
            }
         } finally {
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      @Override
      public void write(int b) throws IOException {
         try {
            synchronized (_os) {
               _os.write(b);
            }
         } finally {
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      @Override
      public void flush() throws IOException {
         LOGGER.debug("Flushing file: {}", _name);
         try {
            synchronized (_os) {
               _os.flush();
            }
         } finally {
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      /**
       * Closing keeps the file for the default delay rather than deleting it, so a finished file
       * can still be opened by name with getInputStream.
       */
      @Override
      public void close() throws IOException {
         LOGGER.debug("Closing file: {}", _name);
         try {
            synchronized (_os) {
               _os.close();
            }
         } finally {
            // Use the default scheduling.
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      @Override
      public String getName() {
         return _name;
      }

      /**
       * Called by the scheduled delete task, which logs any IOException; the stream is closed
       * before the file is removed so the handle is released first.
       */
      @Override
      public void delete() throws IOException {
         LOGGER.debug("Deleting file: {}", _name);
         synchronized (_os) {
            _os.close();
            Files.delete(Paths.get(getFilePath(_name)));
         }
      }

      /**
       * Equality and hash use only the file name, so an output wrapper and a later input wrapper
       * for the same name share one entry in _futureToDeleteTask, and opening the input stream
       * cancels and replaces the output wrapper's pending delete.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o instanceof FileHandle) {
            FileHandle that = (FileHandle) o;
            return Objects.equals(getName(), that.getName());
         }
         return false;
      }

      @Override
      public int hashCode() {
         return Objects.hash(getName());
      }

      @Override
      public String toString() {
         return "OutputStreamWrapper {"
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", this._name),
                                    false)
                + StringUtil.indent("\nsuper = " + super.toString(), false) + "\n}";
      }
   }

   /**
    * Mirrors the output wrapper: reads, skips and availability checks run under a lock on the file
    * stream and each one pushes the delete further out, so a reader that keeps consuming the file
    * keeps it alive.
    */
   private final class InputStreamWrapper extends InputStream
                                          implements FileHandle {
      private final Logger LOGGER = LoggerFactory.getLogger(InputStreamWrapper.class);

      private final String      _name;
      private final InputStream _is;

      InputStreamWrapper(String name, InputStream is) {
         this._name = name;
         this._is = is;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
         try {
            synchronized (_is) {
               return _is.read(b, off, len);
            }
         } finally {
            // Use the default scheduling.
            // Since the input stream is being gradually read the usual delay
            // time is used.
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      @Override
      public long skip(long n) throws IOException {
         try {
            synchronized (_is) {
               return _is.skip(n);
            }
         } finally {
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      @Override
      public int available() throws IOException {
         try {
            synchronized (_is) {
               return _is.available();
            }
         } finally {
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      @Override
      public int read() throws IOException {
         try {
            synchronized (_is) {
               return _is.read();
            }
         } finally {
            ImpexFileManager.this.rescheduleDelete(this);
         }
      }

      @Override
      public void close() throws IOException {
         LOGGER.debug("Closing file: {}", _name);
         try {
            synchronized (_is) {
               _is.close();
            }
         } finally {
            // Delete the file immediately.
            long delay = -1;
            // ScheduledExecutorService treats a negative delay as zero, so the delete task runs as
            // soon as a scheduler thread is free.
            ImpexFileManager.this.rescheduleDelete(this, delay);
         }
      }

      @Override
      public String getName() {
         return _name;
      }

      @Override
      public void delete() throws IOException {
         LOGGER.debug("Deleting file: {}", _name);
         synchronized (_is) {
            _is.close();
            Files.delete(Paths.get(getFilePath(_name)));
         }
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o instanceof FileHandle) {
            FileHandle that = (FileHandle) o;
            return Objects.equals(getName(), that.getName());
         }
         return false;
      }

      @Override
      public int hashCode() {
         return Objects.hash(getName());
      }

      @Override
      public String toString() {
         return "InputStreamWrapper {"
                + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", this._name),
                                    false)
                + StringUtil.indent("\nsuper = " + super.toString(), false) + "\n}";
      }
   }


   private static final Logger                  LOGGER                 = LoggerFactory.getLogger(ImpexFileManager.class);
   private static final String                  IMPEX_EXPORTS_DIR_NAME = "impex";
   private static final ScheduledExecutorService SCHED_EXEC            = Utils.getScheduledExecutor();
   private static final ImpexFileManager        IFM_INSTANCE            = new ImpexFileManager();
   /**
    * Set once by init through compareAndSet; while it is null every path lookup throws
    * IllegalStateException.
    */
   private static final AtomicReference<String> IMPEX_EXPORTS_DIR      = new AtomicReference<>();

   /**
    * Maps each file, by name, to its single pending or running delete task.
    */
   private final Map<FileHandle, ScheduledFuture<?>> _futureToDeleteTask = new ConcurrentHashMap<>();


   private ImpexFileManager() {
      // Singleton, use get()
   }


   /**
    * Common view of both wrappers for the delete scheduler; implementations compare by file name
    * so that both wrapper kinds key the task map the same way.
    */
   private interface FileHandle {
      String getName();
      void delete() throws IOException;
      boolean equals(Object o);
      int hashCode();
      String toString();
   }


   /**
    * The directory path is realPath with the fixed directory name appended directly, with no
    * separator added; a second call throws IllegalStateException.
    */
   public static void init(String realPath) {
      Validate.notEmpty(realPath);
      String dir = realPath + IMPEX_EXPORTS_DIR_NAME;
      if (!IMPEX_EXPORTS_DIR.compareAndSet(null, dir)) {
         throw new IllegalStateException("Impex exports dir already initialized.");
      }
   }

   public static ImpexFileManager get() {
      return IFM_INSTANCE;
   }

   /**
    * Random UUID strings give practically unique names, which getOutputStream needs because it
    * refuses to create a file that already exists.
    */
   public static String getUniqueFileName() {
      return UUID.randomUUID().toString();
   }

   /**
    * Deletes every entry left in the directory, such as files from an earlier run; a null listing
    * means the directory is missing or unreadable, and a failure on one entry is logged so the
    * rest are still tried.
    */
   static void cleanUpImpexDir() {
      File dir = new File(getImpexExportsDir());
      String[] list = dir.list();
      if (list == null) {
         LOGGER.warn("Impex dir is null.");
         return;
      }
      for (String item : list) {
         try {
            Files.delete(new File(getFilePath(item)).toPath());
         } catch (SecurityException | IOException se) {
            LOGGER.warn("Unable to delete '{}'.", item, se);
         }
      }
   }

   private static String getImpexExportsDir() {
      String dir = IMPEX_EXPORTS_DIR.get();
      if (dir == null) {
         throw new IllegalStateException("Impex exports dir has not been initialized.");
      }
      return dir;
   }

   public OutputStream getOutputStream(String name) throws IOException {

      LOGGER.debug("Getting output stream for file {}.", name);

      String filePath = getFilePath(name);
      // Files.createFile throws if a file with this name already exists; deleteOnExit covers files
      // still present when the JVM stops.
      File file = Files.createFile(Paths.get(filePath)).toFile();
      file.deleteOnExit();

      OutputStreamWrapper osw = new OutputStreamWrapper(name, new FileOutputStream(file));
      // The first delete is scheduled before the stream is returned, so a stream that is never
      // used still has its file removed.
      rescheduleDelete(osw);
      return osw;
   }

   /**
    * Throws FileNotFoundException when the file is absent or its delete task has already started;
    * in the latter case the stream just opened is closed before the exception propagates.
    */
   public InputStream getInputStream(String name) throws IOException {

      LOGGER.debug("Getting input stream for file {}.", name);
      String filePath = getFilePath(name);
      File file = new File(filePath);

      FileInputStream fis = new FileInputStream(file);
      InputStreamWrapper isw = new InputStreamWrapper(name, fis);
      try {
         rescheduleDelete(isw);
      } catch (IOException e) {
         fis.close();
         throw e;
      }
      return isw;
   }

   /**
    * Replaces the file's pending delete task with one that fires after millis. For a 60000 ms
    * delay and an access at time t, the old task is cancelled and the file goes at t+60000 unless
    * a later access moves it again. If the old task cannot be cancelled, the new one is dropped
    * and FileNotFoundException is thrown.
    */
   private void rescheduleDelete(FileHandle handle, long millis) throws IOException {
      AtomicReference<ScheduledFuture<?>> holder = new AtomicReference<>();
      // Whichever of the task and this method gets there second removes the entry.
      AtomicBoolean started = new AtomicBoolean();
      // The task removes the map entry only when this method has already finished its bookkeeping;
      // otherwise the method removes it at the end, and the two-argument remove leaves in place
      // any newer task stored by a later access.
      ScheduledFuture<?> next = SCHED_EXEC.schedule(
         () -> {
            if (!started.compareAndSet(false, true)) {
               _futureToDeleteTask.remove(handle, holder.get());
            }
            try {
               handle.delete();
            } catch (IOException e) {
               LOGGER.warn("Failed to delete file {}", handle, e);
            }
            return null;
         },
         millis,
         TimeUnit.MILLISECONDS);
      holder.set(next);

      ScheduledFuture<?> computed = _futureToDeleteTask.compute(
         handle,
         (key, prevValue) -> {
            // cancel(false) fails for a task that is already running or finished, which is how a
            // delete in progress is detected; compute runs atomically per key, so concurrent
            // accesses to one file cannot both install a task.
            if (prevValue == null || prevValue.cancel(false)) {
               // There is no previous task or it has been canceled, so the
               // next one is used
               return next;
            }
            // The previous delete task could not be canceled because it is
            // already running or done; keep it
            return prevValue;
         });

      if (computed != next) {
         // The file is being or has already been deleted
         next.cancel(false);
         throw new FileNotFoundException(handle.getName());
      }
      // If the task already ran between scheduling and this point, the entry just stored points at
      // a finished task and is removed here.
      if (!started.compareAndSet(false, true)) {
         _futureToDeleteTask.remove(handle, next);
      }
   }

   private void rescheduleDelete(FileHandle handle) throws IOException {
      // The configured delay is passed on as milliseconds.
      rescheduleDelete(handle, Config.get().getImpexExportDeletionDelay());
   }

   private static String getFilePath(String name) {
      return getImpexExportsDir() + File.separator + name;
   }
}

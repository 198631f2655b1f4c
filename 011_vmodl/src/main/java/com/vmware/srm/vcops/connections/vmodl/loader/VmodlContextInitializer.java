/*
 * Loads a version annotation's vmodl packages into a VmodlContext, running packages that do not
 * depend on each other in parallel on a shared executor. The constructor follows compatible
 * annotations to build a graph of package names with edges from dependency to dependent. load
 * submits each package with no parents, and each finished task submits the children whose parents
 * are all done. A one-shot latch is released when the target package's task is done or at the
 * first recorded failure. waitToComplete blocks on that latch and rethrows the failure wrapped.
 */
package com.vmware.srm.vcops.connections.vmodl.loader;

import com.vmware.srm.vcops.connections.utils.ExecutorUtils;
import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.codehaus.plexus.util.dag.CycleDetectedException;
import org.codehaus.plexus.util.dag.DAG;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link VmodlContextInitializer} Used to initialize {@link VmodlContext} with all vmodl types of a minimal version.
 * This will attempt to initialize maximal number of invdividual vmodl packages in parallel.
 */
public class VmodlContextInitializer {

   /**
    * Unchecked wrapper thrown by waitToComplete; it reuses the cause's localized message as its
    * own.
    */
   public static class VmodlContextInitException extends RuntimeException {
      VmodlContextInitException(final Throwable cause) {
         super(cause.getLocalizedMessage(), cause);
      }
   }

   /**
    * Loads one package into the shared context. A package that is already loaded counts as
    * success, so the FutureTask completes normally and its dependents still start. Any other
    * exception is logged and rethrown, so the wrapping FutureTask reports it through setException.
    */
   private class LoaderTask implements Callable<Void> {

      // package to load
      private final String _package;

      public LoaderTask(String pkg) {
         _package = pkg;
      }

      @Override
      public Void call() throws Exception {
         try {
            LOGGER.info("Start loading vmodl package " + _package);
            _vmodlContext.loadVmodlPackages(new String[]{_package}, false);
            LOGGER.info("Completed loading vmodl package " + _package);
         } catch (VmodlAlreadyLoadedException x) {
            // it's possible that the package is already loaded
            // due to another overlaping min version
            // ignore
         } catch (Exception exc) {
            LOGGER.error("Failed to load package '{}'.", _package, exc);
            throw exc;
         }
         return null;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(VmodlContextInitializer.class);

   /**
    * Packages treated as loaded by default; parents in either of them are left out of the graph.
    */
   private static final String CORE_VMODL_PACKAGE = "com.vmware.vim.binding.vmodl";
   private static final String QUERY_VMODL_PACKAGE = "com.vmware.vim.binding.vmodl.query";

   /**
    * Checks if <code>version</code> belongs to "core" vmodl packages.
    */
   private static boolean isInCoreVmodlPackage(Class<?> version) {
      String pkg = getPackageFor(version);
      return pkg.equals(CORE_VMODL_PACKAGE)
            || pkg.equals(QUERY_VMODL_PACKAGE);
   }

   /**
    * Strips off '.version' and '.internal' from package name
    */
   private static String getPackageFor(Class<?> version) {
      // Turns a version class into its package key, e.g. a class in x.y.internal.version yields
      // x.y; each occurrence of either suffix is removed, not only a trailing one.
      String packageName = version.getPackage().getName();
      return packageName.replace(".internal", "")
                        .replace(".version", "");
   }

   /**
    * @return list of all <code>version</code>'s parent versions
    * (except "core" vmodl that is loaded by default).
    */
   private static List<Class<?>> getParentVersions(Class<?> version) {
      compatible compat = version.getAnnotation(compatible.class);
      // A version without the annotation, or with no value, gets no parents and becomes a root of
      // the graph.
      if (compat == null) {
         return Collections.emptyList();
      }

      Class<?>[] parentVersions = compat.value();
      if (parentVersions == null) {
         return Collections.emptyList();
      }

      List<Class<?>> result = new ArrayList<Class<?>>();
      String versionPackage = getPackageFor(version);
      for (Class<?> parent : parentVersions) {
         if (isInCoreVmodlPackage(parent)) {
            // skip 'common versions' (loaded by default)
         } else {
            String parentPackage = getPackageFor(parent);
            // Parents that map to the same package key are skipped, since they would make the
            // package its own parent.
            if (!versionPackage.equals(parentPackage)) {
               result.add(parent);
            }
         }
      }

      return result;
   }

   /**
    * @return DAG vertices are vmodl package names
    * and edges are dependencies between packages.
    */
   private static DAG buildVersionsGraph(Class<?> version) throws CycleDetectedException {
      DAG dag = new DAG();
      buildVersionGraphFor(version, dag, new HashSet<String>());
      return dag;
   }

   /**
    * Depth-first walk that returns the package key, so the caller can add an edge from that parent
    * to the child; getParentLabels therefore gives the packages that must load first. A package is
    * expanded only the first time it is seen, so parents of a later version class with the same
    * key are not followed. addEdge throws CycleDetectedException on circular dependencies.
    */
   private static String buildVersionGraphFor(Class<?> version, DAG dag, Set<String> seenPkgs) throws CycleDetectedException {
      String versionPkg = getPackageFor(version);
      if (seenPkgs.add(versionPkg)) {
         dag.addVertex(versionPkg);
         for (Class<?> parent : getParentVersions(version)) {
            dag.addEdge(buildVersionGraphFor(parent, dag, seenPkgs), versionPkg);
         }
      }
      return versionPkg;
   }

   // shared global executor
   private static final Executor EXEC = ExecutorUtils.getExecutor();

   /**
    * Makes load submit the root tasks only once, even when load and waitToComplete are both
    * called.
    */
   private final AtomicBoolean _initialized = new AtomicBoolean(false);
   /**
    * One task per package. putIfAbsent stops two parents that finish together from both starting
    * the same child. A task that is done marks its package as ready.
    */
   private final ConcurrentMap<String, FutureTask<Void>> _taskByPackage = new ConcurrentHashMap<String, FutureTask<Void>>();
   private final DAG _packageGraph;

   private final VmodlContext _vmodlContext;

   private final String _targetPackage;

   /**
    * Counted down either when the target package's task finishes or at the first failure.
    */
   private final CountDownLatch _completed = new CountDownLatch(1);
   private final AtomicReference<Throwable> _firstError = new AtomicReference<Throwable>(null);

   /**
    * The graph is built here, so a dependency cycle fails in the constructor rather than in load.
    */
   public VmodlContextInitializer(VmodlContext vmodlContext, Class<? extends Annotation> version) throws CycleDetectedException {
      if (version == null) {
         throw new IllegalArgumentException("versionToLoad");
      }
      _packageGraph = buildVersionsGraph(version);
      _targetPackage = getPackageFor(version);
      _vmodlContext = vmodlContext;
   }

   /**
    * Only packages without parents start here; the rest start from packageLoaded as their
    * dependencies finish.
    */
   public void load() {
      if (_initialized.compareAndSet(false, true)) {
         // start tasks with number of deps == 0
         for (Iterator<String> iter = _packageGraph.getLabels().iterator(); iter.hasNext();) {
            String pkg = iter.next();
            List<String> parents = _packageGraph.getParentLabels(pkg);
            if (parents.isEmpty()) {
               // no deps
               startLoadTask(pkg);
            }
         }
      }
   }

   /**
    * Blocks until desired version of {@link VmodlContext} is loaded.
    */
   public void waitToComplete() throws VmodlContextInitException, InterruptedException {
      // Calling load first means a caller only has to wait for loading to begin; later load calls
      // do nothing.
      load();
      _completed.await();
      // A failure in any package, not only the target, makes this throw.
      Throwable t = _firstError.get();
      if (t != null) {
         throw new VmodlContextInitException(t);
      }
   }

   public VmodlContext getVmodlContext() {
      return _vmodlContext;
   }

   /**
    * Returns true only when this call submitted the task, and returns false once loading is
    * complete. The overrides hook FutureTask completion: set runs after the task body returns and
    * starts dependents, setException records the failure, and a successful cancel reports a
    * CancellationException.
    */
   private boolean startLoadTask(final String pkg) {
      if (isComplete()) {
         return false;
      }
      FutureTask<Void> task = new FutureTask<Void>(new LoaderTask(pkg)) {
         @Override
         protected void set(Void v) {
            super.set(v);
            packageLoaded(pkg);
         }

         @Override
         protected void setException(Throwable t) {
            super.setException(t);
            packageLoadFailed(t);
         }

         @Override
         public boolean cancel(boolean interrupt) {
            if (super.cancel(interrupt)) {
               packageLoadFailed(new CancellationException());
               return true;
            }
            return false;
         }
      };
      if (_taskByPackage.putIfAbsent(pkg, task) == null) {
         try {
            EXEC.execute(task);
            return true;
         } catch (RejectedExecutionException ree) {
            // A refused task releases any waiter before the exception is rethrown to the caller of
            // load.
            packageLoadFailed(ree);
            throw ree;
         }
      }
      return false;
   }

   /**
    * Runs on the worker thread after this package's task is done. Example: if A and B are both
    * parents of C, whichever finishes second sees both done and starts C. The target has no
    * children, so when it finishes nothing starts and the latch is released here.
    */
   private void packageLoaded(String pkg) {
      List<String> dependentPackages = _packageGraph.getChildLabels(pkg);
      boolean startedTask = false;
      for (String dp : dependentPackages) {
         if (areAllParentPackagesReady(dp)) {
            startedTask |= startLoadTask(dp);
         }
      }
      if (!startedTask && isComplete()) {
         _completed.countDown();
      }
   }

   private void packageLoadFailed(Throwable t) {
      // Only the first error is kept and releases the latch; later errors are dropped.
      if (_firstError.compareAndSet(null, t)) {
         _completed.countDown();
      }
   }

   private boolean isComplete() {
      // Complete means the latch was already released or the target package's task has finished.
      if (_completed.getCount() == 0) {
         return true;
      }
      return isPackageLoaded(_targetPackage);
   }

   private boolean areAllParentPackagesReady(String pkg) {
      List<String> parentPackages = _packageGraph.getParentLabels(pkg);
      for (String parent : parentPackages) {
         if (!isPackageLoaded(parent)) {
            return false;
         }
      }
      return true;
   }

   private boolean isPackageLoaded(String pkg) {
      Future<Void> task = _taskByPackage.get(pkg);
      // isDone is also true for failed or cancelled tasks. Those failures release the latch, which
      // makes isComplete stop any further starts.
      return task != null && task.isDone();
   }

}

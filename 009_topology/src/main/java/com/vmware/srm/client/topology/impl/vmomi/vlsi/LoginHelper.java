package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.OperationWaiter;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

abstract class LoginHelper {

   private final AtomicReference<ExecuteOnceOpWrapper<Promise<Long>>> _loginOp
                                     = new AtomicReference<>();
   /**
    * Counts successful logins and is incremented only after a login succeeds. A caller passes the
    * stamp it saw; a higher current stamp means someone has logged in since.
    */
   private final AtomicLong _currentLoginStamp = new AtomicLong(0);

   final long getCurrentStamp(){
      return _currentLoginStamp.get();
   }

   /**
    * Retries the login unless a newer login than the given stamp has already happened.
    * @param loginStamp stamp of the login that is considered failed.
    * @return promise completed when the login is done.
    */
   Promise<Void> retryLogin(long loginStamp){
      // A stamp above the current one cannot have come from getCurrentStamp.
      if (loginStamp > _currentLoginStamp.get()){
         // in theory should never happen, unless wrong stamp is passed externally
         return Promises.reject(new IllegalArgumentException("loginStamp"));
      }

      return doRetry(loginStamp);
   }

   /**
    * Has to be implemented by the descendant.
    */
   abstract Promise<Void> login();

   private Promise<Void> loginInternal(){
      try {
         return login();
      }catch (Exception exc){
         return Promises.reject(exc);
      }
   }

   private Promise<Void> doRetry(long loginStamp){
      // We create separate operation which we will set to the slot if
      // current slot is empty. It is possible, that during creation or setting slot got already
      // occupied. But it is OK as we will call only one of the created operations.
      ExecuteOnceOpWrapper<Promise<Long>> myLoginOp = createLoginOp(loginStamp);

      do {
         // The stamp moved, so another login succeeded after the caller's, and nothing more is
         // needed.
         if (loginStamp != _currentLoginStamp.get()){
            // in case we got another stamp then no login required.
            // simply return.
            return Promises.resolve(null);
         }

         if (_loginOp.compareAndSet(null, myLoginOp)){
            // this thread has won in login op attempt.
            OperationWaiter<Promise<Long>> opWaiter = myLoginOp.invoke();

            Exception exc = opWaiter.getError();
            if (exc != null){
               return Promises.reject(exc);
            }

            // The new stamp is dropped. Callers only need completion.
            return opWaiter.get().thenApply(unused -> {
               return null; // suppress the result.
            });
         }else{
            // Someone else has already set the slot. Let's try to attach
            // to his slot.
            ExecuteOnceOpWrapper<Promise<Long>> otherLoginOp = _loginOp.get();

            // The slot was emptied between the failed compareAndSet and this read, so the loop
            // checks the stamp again.
            if (otherLoginOp == null) {
               // null means that install in other thread wa not yet finished or
               // login cycle has already ended. Let's go back to the loop
               // to retry login attempt.
               continue;
            }

            OperationWaiter<Promise<Long>> opWaiter = otherLoginOp.invoke();

            Exception exc = opWaiter.getError();
            if (exc != null){
               // it already has been executed.
               return Promises.reject(exc);
            }

            return opWaiter.get().thenCompose(otherStamp -> {
               // The other op was built for an older stamp and returned the current one without
               // logging in. For example, with current stamp 3 and caller stamp 3, an op made for
               // stamp 2 returns 3, so a login is still needed.
               if (otherStamp == loginStamp){
                  // same operation as in current, not update has happened in "other" operation
                  // let's try again to acquire the lock.
                  return doRetry(loginStamp);
               }else{
                  return Promises.resolve(null);
               }
            });
         }
      } while (true);
   }

   private ExecuteOnceOpWrapper<Promise<Long>> createLoginOp(long loginStamp){
      return new ExecuteOnceOpWrapper<>(() -> {
         long current = _currentLoginStamp.get();
         // Re-checked when the op actually runs, since the stamp may have moved after the op was
         // created.
         if (current == loginStamp){
            return loginInternal().thenApply(unused -> {
               long result;
               // Increment before freeing the slot, so a thread that finds the slot empty already
               // sees the new stamp and returns at the stamp check.
               result = _currentLoginStamp.incrementAndGet();
               _loginOp.set(null);
               return result;
            })
            .onError(exc -> {
               // A failed login frees the slot and leaves the stamp unchanged, so a retry with the
               // same stamp logs in again.
               _loginOp.set(null);
            });
         }else{
            _loginOp.set(null);
            return Promises.resolve(current);
         }
      });
   }

}

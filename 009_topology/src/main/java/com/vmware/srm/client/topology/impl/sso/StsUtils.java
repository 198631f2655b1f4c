/*
 * Creates a commons-pool object pool of STS clients that all share one SecurityTokenServiceConfig.
 * StsFactory builds each pooled client through DefaultSecurityTokenServiceFactory, and
 * getPoolConfig supplies the pool limits. createPool builds the pool and adds one client at once.
 */
package com.vmware.srm.client.topology.impl.sso;

import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public class StsUtils {

   private static class StsFactory extends BasePoolableObjectFactory {

      private final SecurityTokenServiceConfig _config;

      StsFactory(SecurityTokenServiceConfig config) {
         _config = config;
      }

      @Override
      public Object makeObject() throws Exception {
         return DefaultSecurityTokenServiceFactory.getSecurityTokenService(_config);
      }

   }

   /**
    * At most 5 clients on loan, further borrowers block; up to 2 idle kept, at least 1. Every 15
    * minutes, clients idle over 10 minutes are evicted only while more than minIdle stay idle; -1
    * turns off the stricter idle eviction.
    */
   private static GenericObjectPool.Config getPoolConfig() {
      GenericObjectPool.Config result = new GenericObjectPool.Config();
      result.maxActive = 5;
      result.maxIdle = 2;
      result.minIdle = 1;
      result.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
      result.timeBetweenEvictionRunsMillis = TimeUnit.MINUTES.toMillis(15);
      result.softMinEvictableIdleTimeMillis = TimeUnit.MINUTES.toMillis(10);
      result.minEvictableIdleTimeMillis = -1;
      return result;
   }

   static ObjectPool createPool(SecurityTokenServiceConfig config) {
      ObjectPool pool = new GenericObjectPool(new StsFactory(config), getPoolConfig());

      try {
         // Creating one client up front makes a bad configuration fail here, rethrown as an
         // unchecked exception, instead of at first borrow.
         pool.addObject();
         return pool;
      } catch (Exception e) {
         throw Exceptions.getRuntimeException(e);
      }
   }

}

/*
 * Checks that SrmContextData, built from an SrmFactory, reports the local site details and the
 * contents of the protection, recovery and storage object trees. Each test stubs a chain: the
 * factory returns the service instance and the content, createStub turns each content reference
 * into a stub, and each stub lists further references that createStub resolves the same way. Both
 * tests use the same site data and a single protection group with one protected VM. They differ in
 * whether the recovery plan lists that group and whether storage reports any array managers, and
 * the asserted counts change to match.
 */
package com.vmware.srm.vrops;

import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.ArrayManager;
import com.vmware.vim.binding.drextapi.LocalSiteInfo;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryPlan;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.ReplicatedArrayPair;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.Storage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.modules.junit4.PowerMockRunner;

import static org.mockito.Mockito.mock;

@RunWith(PowerMockRunner.class)
public class SrmContextDataTest {

    /**
     * Positive case: the only recovery plan covers the only protection group, and storage reports
     * one array manager holding one replicated array pair.
     */
    @Test
    public void constructorAndGettersTest() {
        SrmFactory srmFactory = mock(SrmFactory.class);
        ServiceInstance si = mock(ServiceInstance.class);
        LocalSiteInfo localSiteInfo = mock(LocalSiteInfo.class);
        // Fixed strings let the site-name, UUID and vCenter-address getters be checked by exact
        // value at the end of the test.
        PowerMockito.when(localSiteInfo.getSiteUuid()).thenReturn("uuid");
        PowerMockito.when(localSiteInfo.getSiteName()).thenReturn("name");
        PowerMockito.when(localSiteInfo.getVcUrl()).thenReturn("vc url");

        //Protection Group
        ServiceInstanceContent content = mock(ServiceInstanceContent.class);
        // Each reference is a separate mock, and Mockito mocks compare by identity, so each
        // createStub stubbing below matches only its own reference and returns its own stub.
        ManagedObjectReference protectionRef = mock(ManagedObjectReference.class);
        Protection protection = mock(Protection.class);
        ManagedObjectReference protectionFolderRef = mock(ManagedObjectReference.class);
        ProtectionGroupFolder protectionFolder = mock(ProtectionGroupFolder.class);
        ManagedObjectReference recoveryRef = mock(ManagedObjectReference.class);
        Recovery recovery = mock(Recovery.class);
        ManagedObjectReference recoveryFolderRef = mock(ManagedObjectReference.class);
        RecoveryPlanFolder recoveryFolder = mock(RecoveryPlanFolder.class);
        ManagedObjectReference storageRef = mock(ManagedObjectReference.class);
        Storage storage = mock(Storage.class);
        ManagedObjectReference amRef = mock(ManagedObjectReference.class);

        // The factory is the only object passed to the constructor, so every other mock must be
        // reachable from its service instance, its content or the stubs it creates.
        PowerMockito.when(srmFactory.getServiceInstance()).thenReturn(si);
        PowerMockito.when(si.getLocalSiteInfo()).thenReturn(localSiteInfo);
        PowerMockito.when(srmFactory.getContent()).thenReturn(content);
        PowerMockito.when(content.getProtection()).thenReturn(protectionRef);
        PowerMockito.when(srmFactory.createStub(protectionRef)).thenReturn(protection);
        // The root folder is reached through a second createStub call on this reference, and the
        // stub it returns is the one the folder getter is later compared against.
        PowerMockito.when(protection.getProtectionGroupRootFolder()).thenReturn(protectionFolderRef);
        PowerMockito.when(srmFactory.createStub(protectionFolderRef)).thenReturn(protectionFolder);
        ManagedObjectReference pgRef = mock(ManagedObjectReference.class);
        // The same pgRefs array is later returned as the recovery plan's group list, which ties
        // the plan to this group.
        ManagedObjectReference[] pgRefs = new ManagedObjectReference[]{pgRef};
        PowerMockito.when(protection.listProtectionGroups()).thenReturn(pgRefs);
        ProtectionGroup pg = mock(ProtectionGroup.class);
        PowerMockito.when(srmFactory.createStub(pgRef)).thenReturn(pg);

        // The single protected VM is counted as a protected VM or as a recovery plan VM depending
        // on whether a plan lists its group, as the two tests' asserted counts show.
        ProtectionGroup.ProtectedVm protectedVm = mock(ProtectionGroup.ProtectedVm.class);
        ProtectionGroup.ProtectedVm[] protectedVms = new ProtectionGroup.ProtectedVm[]{protectedVm};
        PowerMockito.when(pg.listProtectedVms()).thenReturn(protectedVms);

        //Recovery
        PowerMockito.when(content.getRecovery()).thenReturn(recoveryRef);
        PowerMockito.when(srmFactory.createStub(recoveryRef)).thenReturn(recovery);
        PowerMockito.when(recovery.getRecoveryPlanRootFolder()).thenReturn(recoveryFolderRef);
        PowerMockito.when(srmFactory.createStub(recoveryFolderRef)).thenReturn(recoveryFolder);
        ManagedObjectReference recoveryPlanRef = mock(ManagedObjectReference.class);
        ManagedObjectReference[] recoveryPlanRefs = new ManagedObjectReference[]{recoveryPlanRef};
        PowerMockito.when(recovery.listPlans()).thenReturn(recoveryPlanRefs);
        RecoveryPlan plan = mock(RecoveryPlan.class);
        PowerMockito.when(srmFactory.createStub(recoveryPlanRef)).thenReturn(plan);
        RecoveryPlan.Info info = mock(RecoveryPlan.Info.class);
        PowerMockito.when(plan.getInfo()).thenReturn(info);
        // Returning pgRefs here makes the plan cover the group that holds the protected VM, which
        // gives 1 recovery plan VM and 0 protected VMs in the assertions below.
        PowerMockito.when(info.getProtectionGroups()).thenReturn(pgRefs);

        //Storage
        PowerMockito.when(content.getStorage()).thenReturn(storageRef);
        PowerMockito.when(srmFactory.createStub(storageRef)).thenReturn(storage);
        // One array manager reference, resolved through createStub on the next lines, gives the
        // expected array manager count of 1.
        PowerMockito.when(storage.queryArrayManagers()).thenReturn(new ManagedObjectReference[]{amRef});
        ArrayManager am = mock(ArrayManager.class);
        PowerMockito.when((srmFactory.createStub(amRef))).thenReturn(am);
        ManagedObjectReference apRef = mock(ManagedObjectReference.class);
        // The manager reports one replicated array pair, and no assertion reads the pairs
        // directly.
        PowerMockito.when((am.queryReplicatedArrayPairs())).thenReturn(new ManagedObjectReference[]{apRef});
        ReplicatedArrayPair ap = mock(ReplicatedArrayPair.class);
        PowerMockito.when(srmFactory.createStub(apRef)).thenReturn(ap);

        // Every stub is set before this call, so whatever the constructor reads already has its
        // final answer.
        SrmContextData srmContextData = new SrmContextData(srmFactory);
        Assert.assertNotNull(srmContextData);
        Assert.assertEquals(srmContextData.getSiteName(), "name");
        Assert.assertEquals(srmContextData.getSiteUuid(), "uuid");
        Assert.assertEquals(srmContextData.getLocalVcAddress(), "vc url");
        // One group and one plan reference come straight from listProtectionGroups and listPlans,
        // each stubbed with a one-element array.
        Assert.assertEquals(srmContextData.getProtectionGroupsMoRefs().length, 1);
        Assert.assertEquals(srmContextData.getRecoveryPlansMoRefs().length, 1);
        // Zero protected VMs and one recovery plan VM: because the plan lists the VM's group, the
        // expected counts place that VM only in the recovery plan tally.
        Assert.assertEquals(srmContextData.getProtectedVMs().size(), 0);
        Assert.assertEquals(srmContextData.getArrayManagers().size(), 1);
        Assert.assertEquals(srmContextData.getRecoveryPlanVMs().size(), 1);
        // With mock equality by identity, these checks require the getters to return the very
        // factory and folder stubs set up above.
        Assert.assertEquals(srmContextData.getSrmFactory(), srmFactory);
        Assert.assertEquals(srmContextData.getProtectionGroupRootFolder(), protectionFolder);
        Assert.assertEquals(srmContextData.getRecoveryPlanRootFolder(), recoveryFolder);
    }

    /**
     * Negative case: the plan lists no protection groups, and storage returns null in place of an
     * array of managers.
     */
    @Test
    public void constructorAndGettersNegativeTest() {
        // The site and protection stubbing repeats the positive test, so only the recovery plan
        // and storage differences drive the changed counts.
        SrmFactory srmFactory = mock(SrmFactory.class);
        ServiceInstance si = mock(ServiceInstance.class);
        LocalSiteInfo localSiteInfo = mock(LocalSiteInfo.class);
        PowerMockito.when(localSiteInfo.getSiteUuid()).thenReturn("uuid");
        PowerMockito.when(localSiteInfo.getSiteName()).thenReturn("name");
        PowerMockito.when(localSiteInfo.getVcUrl()).thenReturn("vc url");

        //Protection Group
        ServiceInstanceContent content = mock(ServiceInstanceContent.class);
        ManagedObjectReference protectionRef = mock(ManagedObjectReference.class);
        Protection protection = mock(Protection.class);
        ManagedObjectReference protectionFolderRef = mock(ManagedObjectReference.class);
        ProtectionGroupFolder protectionFolder = mock(ProtectionGroupFolder.class);
        ManagedObjectReference recoveryRef = mock(ManagedObjectReference.class);
        Recovery recovery = mock(Recovery.class);
        ManagedObjectReference recoveryFolderRef = mock(ManagedObjectReference.class);
        RecoveryPlanFolder recoveryFolder = mock(RecoveryPlanFolder.class);
        ManagedObjectReference storageRef = mock(ManagedObjectReference.class);
        // No array manager reference is declared because storage reports none in this case.
        Storage storage = mock(Storage.class);

        PowerMockito.when(srmFactory.getServiceInstance()).thenReturn(si);
        PowerMockito.when(si.getLocalSiteInfo()).thenReturn(localSiteInfo);
        PowerMockito.when(srmFactory.getContent()).thenReturn(content);
        PowerMockito.when(content.getProtection()).thenReturn(protectionRef);
        PowerMockito.when(srmFactory.createStub(protectionRef)).thenReturn(protection);
        PowerMockito.when(protection.getProtectionGroupRootFolder()).thenReturn(protectionFolderRef);
        PowerMockito.when(srmFactory.createStub(protectionFolderRef)).thenReturn(protectionFolder);
        ManagedObjectReference pgRef = mock(ManagedObjectReference.class);
        ManagedObjectReference[] pgRefs = new ManagedObjectReference[]{pgRef};
        PowerMockito.when(protection.listProtectionGroups()).thenReturn(pgRefs);
        ProtectionGroup pg = mock(ProtectionGroup.class);
        PowerMockito.when(srmFactory.createStub(pgRef)).thenReturn(pg);

        ProtectionGroup.ProtectedVm protectedVm = mock(ProtectionGroup.ProtectedVm.class);
        ProtectionGroup.ProtectedVm[] protectedVms = new ProtectionGroup.ProtectedVm[]{protectedVm};
        PowerMockito.when(pg.listProtectedVms()).thenReturn(protectedVms);

        //Recovery
        PowerMockito.when(content.getRecovery()).thenReturn(recoveryRef);
        PowerMockito.when(srmFactory.createStub(recoveryRef)).thenReturn(recovery);
        PowerMockito.when(recovery.getRecoveryPlanRootFolder()).thenReturn(recoveryFolderRef);
        PowerMockito.when(srmFactory.createStub(recoveryFolderRef)).thenReturn(recoveryFolder);
        ManagedObjectReference recoveryPlanRef = mock(ManagedObjectReference.class);
        ManagedObjectReference[] recoveryPlanRefs = new ManagedObjectReference[]{recoveryPlanRef};
        PowerMockito.when(recovery.listPlans()).thenReturn(recoveryPlanRefs);
        RecoveryPlan plan = mock(RecoveryPlan.class);
        PowerMockito.when(srmFactory.createStub(recoveryPlanRef)).thenReturn(plan);
        RecoveryPlan.Info info = mock(RecoveryPlan.Info.class);
        PowerMockito.when(plan.getInfo()).thenReturn(info);
        // An empty but non-null array means the plan covers no group, so the protected VM is not
        // counted as a recovery plan VM.
        ManagedObjectReference[] emptyPGRefsPlan = new ManagedObjectReference[0];
        PowerMockito.when(info.getProtectionGroups()).thenReturn(emptyPGRefsPlan);

        //Storage
        PowerMockito.when(content.getStorage()).thenReturn(storageRef);
        PowerMockito.when(srmFactory.createStub(storageRef)).thenReturn(storage);
        // A null manager list is expected to yield an empty collection rather than an error, as
        // the size-0 assertion below requires.
        PowerMockito.when(storage.queryArrayManagers()).thenReturn(null);

        // Construction must complete even though the recovery plan covers no group and the manager
        // list is null.
        SrmContextData srmContextData = new SrmContextData(srmFactory);
        Assert.assertNotNull(srmContextData);
        Assert.assertEquals(srmContextData.getSiteName(), "name");
        Assert.assertEquals(srmContextData.getSiteUuid(), "uuid");
        Assert.assertEquals(srmContextData.getLocalVcAddress(), "vc url");
        // Group and plan reference counts stay at 1 because listProtectionGroups and listPlans are
        // stubbed as before, and only the plan's own group list is empty.
        Assert.assertEquals(srmContextData.getProtectionGroupsMoRefs().length, 1);
        Assert.assertEquals(srmContextData.getRecoveryPlansMoRefs().length, 1);
        // Against the positive test the VM counts swap: the VM now counts as a protected VM, no
        // recovery plan VMs are found, and the null storage answer gives zero array managers.
        Assert.assertEquals(srmContextData.getProtectedVMs().size(), 1);
        Assert.assertEquals(srmContextData.getArrayManagers().size(), 0);
        Assert.assertEquals(srmContextData.getRecoveryPlanVMs().size(), 0);
        Assert.assertEquals(srmContextData.getSrmFactory(), srmFactory);
        // The folder getters still return the createStub results, so the storage and plan
        // differences do not affect the root folders.
        Assert.assertEquals(srmContextData.getProtectionGroupRootFolder(), protectionFolder);
        Assert.assertEquals(srmContextData.getRecoveryPlanRootFolder(), recoveryFolder);
    }
}

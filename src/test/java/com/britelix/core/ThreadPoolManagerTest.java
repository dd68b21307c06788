package com.britelix.core;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

public class ThreadPoolManagerTest {

    @Test
    public void submitSubmitIOAndScheduleBackgroundRunTheirTasks() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(3);
        ThreadPoolManager.submit(ran::countDown);
        ThreadPoolManager.submitIO(ran::countDown);
        ThreadPoolManager.scheduleBackground(ran::countDown, 10L);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}

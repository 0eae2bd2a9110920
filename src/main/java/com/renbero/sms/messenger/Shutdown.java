/*
 * Sets m_Thread_Run to "0" so the worker loops stop, then polls once a second, printing the count,
 * until at most two threads remain active.
 */
package com.renbero.sms.messenger;

public class Shutdown implements Runnable{
	public void run(){  	
		IniData.m_Thread_Run = "0";
		
		while(true) {
            System.out.println("shutdown now!! "+Thread.activeCount());
            if(Thread.activeCount() <= 2) {
            	break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
        System.out.println("System.exit!!");
	  }
	
}

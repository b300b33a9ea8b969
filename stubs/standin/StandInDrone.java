package standin;

/**
 * Stand-in drone (replaces the real drone, which can't be had here). Each link serves one flight
 * stack on this machine; start it with the README command and point the app at this machine.
 */
public class StandInDrone {
    public static void main(String[] args) throws Exception {
        Oa09Drone.start(8081);      // OA09 stack (AlogInterface, GP camera channel)
        Os06aDrone.start(Os06aDrone.PORT);  // PriviewActivity stack (FlyControl, FlyDataReceive)
        Thread.currentThread().join();  // the links run on daemon threads
    }
}

/*
 * A plain holder for four integer control values: lift, left_right, up_down and yaw.
 */
package NordeTo;

public class control {
    public int lift;
    public int left_right;
    public int up_down;
    public int yaw;
}

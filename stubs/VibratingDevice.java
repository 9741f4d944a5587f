// Stand-in for the phone's vibrator: MicroEmulator's default device has none and answers false to
// every vibrate call; this one answers true and does nothing else.
import org.microemu.device.j2se.J2SEDevice;

public class VibratingDevice extends J2SEDevice
{
    public boolean vibrate(int duration)
    {
        return true;
    }
}

package detection;

import java.io.Serializable;

/**
 * The result of tracking an area's object through a video.
 */
public class ObjectMatch implements Serializable {
}

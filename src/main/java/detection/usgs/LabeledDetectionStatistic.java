/*
 * Pairs a string identifier with a detection statistic array; the getter returns the stored array
 * itself.
 */
package detection.usgs;

public class LabeledDetectionStatistic {
	private String ID;
	private float[] detstat;
	
	public LabeledDetectionStatistic(String ID, float[] detstat) {
		this.ID = ID;
		this.detstat = detstat;
	}
	
	public String getID() {
		return ID;
	}
	
	public float[] getDetectionStatistic() {
		return detstat;
	}
}

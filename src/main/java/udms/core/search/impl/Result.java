/*
 * Pairs a CDSId with a float score. Scores for the same id within 0.001 count as equal, so
 * hashCode uses the id alone.
 */
package udms.core.search.impl;

import udms.core.repository.api.CDSId;

public class Result implements Cloneable {

	private CDSId Id = null;
	private float score = 0f;

	public Result() {
	}

	public Result(CDSId id) {
		this(id, 0.0f);
	}

	public Result(CDSId id, float score) {
		this.Id = id;
		this.score = score;
	}

	public CDSId getId() {
		return Id;
	}

	public void setId(CDSId id) {
		this.Id = id;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float d) {
		this.score = d;
	}

	@Override
	public boolean equals(Object obj) {
		// Any non-Result falls back to Object identity, which gives false here.
		if (!(obj instanceof Result)) {
			return super.equals(obj);
		}
		Result other = (Result) obj;
		// Scores 0.5 and 0.5005 on the same id are equal; 0.5 and 0.502 are not.
		if (this.Id.equals(other.Id) && Math.abs(this.score - other.score) < 0.001) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Scores are compared with a tolerance in equals, so only the id is hashed.
		return Id == null ? 0 : Id.hashCode();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		return Id + "=" + score;
	}

}

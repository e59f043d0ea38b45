package com.garsavo.opmw.containers;

/**
 * Accessors shared by the assignment kinds. getAssignmentType returns the kind as a string.
 */
public interface GenericAssignment {

	public abstract int getId();

	public abstract String getName();

	public abstract String getDescription();

	public abstract String getImage();

	public abstract int getImage_size();

	public abstract void setId(int id);

	public abstract void setName(String name);

	public abstract void setDescription(String description);

	public abstract void setImage(String image);

	public abstract void setImage_size(int image_size);

	public abstract String getAssignmentType();

	public abstract void setAssignmentType(
			String assignmentType);

}

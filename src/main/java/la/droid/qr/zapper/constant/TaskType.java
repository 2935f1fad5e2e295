/*
 * Pairs each task kind with an integer id and looks a kind up by its id.
 */
package la.droid.qr.zapper.constant;

public enum TaskType {
	REGISTRATION(0), LOGIN(0), PURCHASE(1), SET_LOCATION(3), STATIC_CODE(4), DYNAMIC_CODE(5);
	
	private int id;
	private TaskType(int idT){
		id = idT;
	}
	public int getId(){
		return id;
	}
	
	/**
	 * Scans in declaration order and returns the first match, so id 0 gives REGISTRATION, never
	 * LOGIN; an id such as 2 gives null.
	 */
	public static TaskType getType(int id){
		for(TaskType t: TaskType.values()){
			if(t.getId() ==  id){
				return t;
			}
		}
		return null;
	}
}

package my.com.cyvaria.picker.libraries

/**
 * Builds a map from table name to column names, defining only "user" with nine columns in a fixed
 * order. A fresh map is made on each call.
 */
fun databaseList(): HashMap<String, ArrayList<String>> {
    var listOfDatabases: HashMap<String, ArrayList<String>> = HashMap<String, ArrayList<String>>()

    var userCV: ArrayList<String> = ArrayList<String>()

    userCV.add("USERID")
    userCV.add("USERNAME")
    userCV.add("FULLNAME")
    userCV.add("EMAIL")
    userCV.add("CONTACT")
    userCV.add("IMAGE")
    userCV.add("TOKEN")
    userCV.add("FIREBASE")
    userCV.add("IS_LOGIN")

    listOfDatabases.put("user", userCV)

    return listOfDatabases
}

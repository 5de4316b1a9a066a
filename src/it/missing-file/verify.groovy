// The build stops with the plug-in's own message.
def log = new File(basedir, 'build.log').text
assert log.contains("File 'skins/blue/bg.png' does not actually exist in '")

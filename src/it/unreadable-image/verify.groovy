// The build stops with the plug-in's own message.
def log = new File(basedir, 'build.log').text
assert log.contains("Image 'skins/blue/bg.svg' is in a format that can't be read")
